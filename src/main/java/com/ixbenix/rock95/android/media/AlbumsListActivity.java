/*
 * Shows every album in the device's external media store as a one-line list. When a row is tapped,
 * it queries the songs whose album name equals the row's text, hands that cursor to
 * CurrentMediaPlayer to start from its first song, and opens the player screen. The album cursor
 * is owned by the activity through managedQuery, while each click's song cursor becomes the
 * player's shared playlist.
 */
package com.ixbenix.rock95.android.media;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixbenix.rock95.android.TAContext;

public class AlbumsListActivity extends ListActivity {


	SimpleCursorAdapter albumList;
	 private Cursor albumcursor;
	 private Cursor tempcursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // _ID is projected because a cursor adapter needs an _id column; only ALBUM is bound to
		 // text1.
		 String from[]={MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media._ID};
	     int to[]={android.R.id.text1};
	       albumcursor=managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, from, null,
				null, null);
	       if (albumcursor.moveToFirst()) {
	    	   do {
	    	    Log.v("Tag-Album name", albumcursor.getString(albumcursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));

	    	   } while (albumcursor.moveToNext());
	    	  }

	       albumList=new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, albumcursor, from, to);
	        setListAdapter(albumList);

	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String [] column={MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID};
		String where = MediaStore.Audio.Media.ALBUM + "=?";
    	Log.d("debug", ((TextView)v).getText().toString());
    	// The row's visible text is the filter, so albums that share a name play together as one
    	// list.
    	String [] whereVal = {((TextView)v).getText().toString()};
    	String orderBy= null;
    	tempcursor=getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, column, where, whereVal, orderBy);
        Log.i("Tag-Number of songs for this album",String.valueOf(tempcursor.getCount()));
        // start playing music.

        tempcursor.moveToFirst();
        CurrentMediaPlayer.playMedia(true, tempcursor);
		Intent intent = new Intent(TAContext.getCurrentActivity(), MediaPlayerFragmentActivity.class);
		startActivity(intent);

	}
}
