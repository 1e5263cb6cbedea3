// Stand-in for the device's music library (the MediaStore provider, authority "media", and what the
// media player decoder knows of each track): a few tracks in an in-memory SQLite table, answered
// through the media, artists, albums, genres and genre members URIs. It has no album art, so art
// requests fail as on a device without it.
package com.ixbenix.rock95.android;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class DeviceMusicLibrary extends ContentProvider {

	/** _id, title, artist, album, album_id, genre_id, duration in ms */
	private static final Object[][] TRACKS = {
			{ 1, "Morning Drive", "The Commuters", "Rush Hour", 1, 2, 180000 },
			{ 2, "Open Road", "The Commuters", "Rush Hour", 1, 2, 205000 },
			{ 3, "Night Shift", "Lena Park", "After Dark", 2, 5, 242000 } };
	/** _id, name: as on a device, genre ids do not run from 1 in list order */
	private static final Object[][] GENRES = { { 2, "Rock" }, { 5, "Jazz" } };

	private SQLiteDatabase db;

	/** Gives the device this library, and its player the length of each track. */
	public static void install(Context context) {
		// Registered under the real MediaStore authority, so the app's media URIs reach this
		// provider.
		Robolectric.setupContentProvider(DeviceMusicLibrary.class, MediaStore.AUTHORITY);
		for (Object[] track : TRACKS) {
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track[0].toString());
			// Keyed by the same content URI the app plays, with the track's length in ms and a
			// prepare delay of 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo((Integer) track[6], 0));
		}
	}

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, so each provider starts with just the three
		// tracks.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER, "
				+ "genre_id INTEGER, duration INTEGER, is_music INTEGER)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		// One row per artist, with the lowest track id as the artist id: The Commuters get 1 and
		// Lena Park 3.
		db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist FROM media GROUP BY artist");
		// Album ids come from the tracks, so Rush Hour is 1 and After Dark 2.
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist FROM media GROUP BY album_id");
		String[] columns = { "_id", "title", "artist", "album", "album_id", "genre_id", "duration" };
		for (Object[] track : TRACKS) {
			ContentValues values = new ContentValues();
			for (int i = 0; i < columns.length; i++)
				values.put(columns[i], track[i].toString());
			// Every track is marked as music, so an is_music filter keeps them all.
			values.put("is_music", 1);
			db.insert("media", null, values);
		}
		for (Object[] genre : GENRES) {
			ContentValues values = new ContentValues();
			values.put("_id", (Integer) genre[0]);
			values.put("name", (String) genre[1]);
			db.insert("genres", null, values);
		}
		return true;
	}

	/** external/audio/{media|artists|albums|genres}[/id], external/audio/genres/id/members */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// The segments run external, audio and then this one: media, artists, albums or genres.
		String table = path.get(2);
		if (path.size() > 3) {
			// For genres/id/members the id is a genre id, so media is filtered by genre_id. Genre
			// 2 gives both Rush Hour tracks.
			boolean members = path.size() > 4 && path.get(4).equals("members");
			// The id condition is ANDed onto any caller selection and goes in as an argument, not
			// into the SQL text.
			selection = DatabaseUtils.concatenateWhere(selection, members ? "genre_id = ?" : "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { path.get(3) });
			if (members)
				table = "media";
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// The library is read-only: type lookups give null and writes change nothing.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
