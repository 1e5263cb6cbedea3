/*
 * Lists the device's music tracks by title, using a MediaStore query over external audio that
 * keeps rows whose IS_MUSIC value is non-zero. Tapping a row moves the cursor to that track, hands
 * it to CurrentMediaPlayer.playMedia, and opens MediaPlayerFragmentActivity.
 */
package com.ixbenix.rock95.android.media;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ixbenix.rock95.android.TAContext;

public class SongsListActivity extends ListActivity {

	SimpleCursorAdapter musicListCursorAdapter;
	private Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] from = { MediaStore.Audio.Media.TITLE };
		int[] to = { android.R.id.text1 };
		// Requesting all columns includes _id, which SimpleCursorAdapter requires.
		String[] STAR = { "*" };

		Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

		// No sort order is given, so rows come in the provider's default order.
		cursor = getContentResolver().query(allsongsuri, STAR, selection, null,
				null);

		musicListCursorAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, cursor, from, to);

		setListAdapter(musicListCursorAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions match cursor rows one to one, so the cursor is moved to the tapped row
		// before being passed on.
		cursor.moveToPosition(position);
		CurrentMediaPlayer.playMedia(true, cursor);
		Intent intent = new Intent(TAContext.getCurrentActivity(), MediaPlayerFragmentActivity.class);
		SongsListActivity.this.startActivity(intent);
	}
}
