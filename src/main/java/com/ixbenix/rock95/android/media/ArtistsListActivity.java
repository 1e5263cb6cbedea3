/*
 * Lists every artist in the external media store. On a tap, it builds a playlist of all songs
 * whose artist equals the tapped row's text, starts it from the first song through
 * CurrentMediaPlayer and opens the player screen. The artist cursor is managed by the activity,
 * while each click's song cursor is handed to the player, which keeps it and steps through it.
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

public class ArtistsListActivity extends ListActivity {


	SimpleCursorAdapter artistList;
	 private Cursor artistcursor;
	 private Cursor tempcursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		 // _ID must be in the projection because the cursor adapter requires an _id column; only
		 // ARTIST is bound to the row.
		 String from[]={MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media._ID};
	     int to[]={android.R.id.text1};
	       artistcursor=managedQuery(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, from, null,
				null, null);
	       if (artistcursor.moveToFirst()) {
	    	   do {
	    	    Log.v("Tag-Artist name", artistcursor.getString(artistcursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));

	    	   } while (artistcursor.moveToNext());
	    	  }

	       artistList=new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, artistcursor, from, to);
	        setListAdapter(artistList);

	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String [] column={MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID};
		String where = MediaStore.Audio.Media.ARTIST + "=?";
    	Log.d("debug", ((TextView)v).getText().toString());
    	String [] whereVal = {((TextView)v).getText().toString()};
    	String orderBy= null;
    	tempcursor=getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, column, where, whereVal, orderBy);
        Log.i("Tag-Number of songs for this artist",String.valueOf(tempcursor.getCount()));
        // start playing music.
        
        tempcursor.moveToFirst();
        CurrentMediaPlayer.playMedia(true, tempcursor);
		Intent intent = new Intent(TAContext.getCurrentActivity(), MediaPlayerFragmentActivity.class);
		startActivity(intent);

	}
}
