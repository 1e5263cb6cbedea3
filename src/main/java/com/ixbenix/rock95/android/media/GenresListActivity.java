/*
 * Lists genre names from the external media store and, on a tap, plays the songs of the genre
 * whose id matches the tapped row. The genre cursor is used both by the adapter and by the click
 * handler, which repositions it while searching. The matching genre's members cursor is handed to
 * CurrentMediaPlayer as the playlist before the player screen opens.
 */
package com.ixbenix.rock95.android.media;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ixbenix.rock95.android.TAContext;

/**
 * Lists genres; tapping one finds the genre by comparing ids with the tapped row's id and plays
 * its members.
 */
public class GenresListActivity extends ListActivity {


	SimpleCursorAdapter genreList;
	 private Cursor genrecursor;
	 private Cursor tempcursor;
	 private Uri uri;
	   private long genreId;
	   private int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // Only NAME is shown; the _ID in proj1 supplies the _id column the adapter needs and the
		 // id passed to onListItemClick.
		 String from[]={MediaStore.Audio.Genres.NAME};
	     int to[]={android.R.id.text1};
	     String [] proj1={MediaStore.Audio.Genres.NAME,MediaStore.Audio.Genres._ID};
	       genrecursor=this.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj1, null,
	    		   null, null);
	       if (genrecursor.moveToFirst()) {
	    	   do {
	    	    index = genrecursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
	    	    Log.i("Tag-Genre name", genrecursor.getString(index));

	    	   } while (genrecursor.moveToNext());
	    	  }

	       Log.i("debug", "setting up adapter...");
	       genreList=new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, genrecursor, from, to);
	       Log.i("debug", "setting up adapter, done...");
	        setListAdapter(genreList);

	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Goes through every genre, querying members for each, until one's id equals the tapped
		// row's id.
		if (genrecursor.moveToFirst()) {
			   do {
			    index = genrecursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
			    Log.i("Tag-Genre name", genrecursor.getString(index));
		 
			    index = genrecursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
			    genreId =Long.parseLong(genrecursor.getString(index));    
			    Log.i("Tag-Genre Id", genrecursor.getString(index));
			    // A genre's songs are read from that genre's own members URI on external storage,
			    // built from its id.
			    uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
			    String [] proj2={"*"};	 
			    tempcursor=this.getContentResolver().query(uri, proj2, null,
			    		 null, null);
			    Log.i("Tag-Number of songs for this genre",String.valueOf(tempcursor.getCount()));
			    // The id check sits inside the member loop, so only a genre with at least one
			    // member can match. On a match the cursor is left on its first member, which
			    // becomes the first song played.
			    if (tempcursor.moveToFirst()) {
			    	   do {
			    		   Log.i("debug", "position = "+position);
			    		   if (genreId==id) {
			  	             // start playing music.
			  		        CurrentMediaPlayer.playMedia(true, tempcursor);
			  				Intent intent = new Intent(TAContext.getCurrentActivity(), MediaPlayerFragmentActivity.class);
			  				startActivity(intent);
			  				return;
			  			}

			    	   } while (tempcursor.moveToNext());
			    	  }
			    // The member cursor of a genre that did not match is closed before moving on to
			    // the next genre.
			    tempcursor.close();

			   } while (genrecursor.moveToNext());
			  }
	}
}
