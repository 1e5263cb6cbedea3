/*
 * Keeps one app-wide MediaPlayer and the now-playing state (title, artist, album art, mode) in
 * static fields that every screen reads. Local music plays from a shared media-store cursor whose
 * current row is the current song, and previous or next move that cursor. Podcasts play from a
 * list of items plus an index, using a downloaded file when one exists and otherwise streaming
 * from the item's URL. startMedia is the step that notifies registered NowPlayingListeners, so any
 * display that follows a track change depends on it being called.
 */
package com.ixbenix.rock95.android.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.json.Items;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CurrentMediaPlayer {

	private static MediaPlayer INSTANCE = null;

	private static String mediaTitle = "";
	private static String mediaArtist = "";
	private static boolean isPodcast = false;
	private static ArrayList<Items> currentItems = new ArrayList<Items>();
	private static int currentItemsIndex = 0;
	private static Bitmap mediaArtBitmap = null;
	private static String mediaStationArt =  "";
	/**
	 * The current row is the current local song; it is replaced when a list screen passes in a new
	 * cursor.
	 */
	private static Cursor cursor;

	public static String getMediaTitle() {
		return mediaTitle;
	}
	public static void setMediaTitle(String mediaTitle) {
		CurrentMediaPlayer.mediaTitle = mediaTitle;
	}
	public static String getMediaArtist() {
		return mediaArtist;
	}
	public static void setMediaArtist(String mediaArtist) {
		CurrentMediaPlayer.mediaArtist = mediaArtist;
	}

	/**
	 * On the first call it creates the player and preloads the first music track in the store: it
	 * sets title, artist and art, then sets the data source and prepares it without starting. The
	 * nested getInstance calls return the new field at once because it is already assigned. If the
	 * store has no music rows, the player is returned unprepared and the metadata keeps its
	 * defaults.
	 */
	public static MediaPlayer getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new MediaPlayer();

			String[] projection = new String[] { "*" };

			Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

			cursor = TAContext.getAppContext().getContentResolver()
					.query(allsongsuri, projection, selection, null, null);

			if (cursor.moveToFirst()) {
				setMediaTitle(cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE)));
				setMediaArtist(cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
				
				Uri sArtworkUri = Uri
						.parse("content://media/external/audio/albumart");
				
				Uri uri = ContentUris.withAppendedId(sArtworkUri, Integer.valueOf(cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))));
				ContentResolver res = TAContext.getAppContext().getContentResolver();
				InputStream in;
				Bitmap artwork;
				try {
					
					in = res.openInputStream(uri);
					artwork = BitmapFactory
							.decodeStream(in);
					setMediaArtBitmap(artwork);
				} catch (FileNotFoundException ex) {
					artwork =  BitmapFactory.decodeResource(TAContext.getAppContext()
							.getResources(), R.drawable.ic_now_playing);
					setMediaArtBitmap(artwork);
				}
				getInstance().reset();

			// get the song id
			String _id = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media._ID));
			Uri	playableUri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id);

			// play the music
			try {
				getInstance().setDataSource(
						TAContext.getAppContext(),
						playableUri);
				
				getInstance().prepare();
			}

			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
		}
		return INSTANCE;
	}
	
	public static void pauseMedia() {
		getInstance().pause();
	}
	
	public static void startMedia() {
		getInstance().start();
		fireNowPlayingChanged();		
	}
	
	/**
	 * Switches to podcast mode and plays items[itemIndex]; the list and index are kept so that
	 * next and previous can step through it.
	 */
	public static void playMedia(ArrayList<Items> items, int itemIndex) {
		try {

			Log.d("mediamode", "playing podcast...");
			currentItems = items;
			currentItemsIndex = itemIndex;
			Log.d("mediamode", "isPodcast = true");
			setPodcast(true);
			setMediaTitle(items.get(itemIndex).getTitle());
			setMediaArtist("");
			getInstance().reset();
			
			String resourceName = items.get(itemIndex).getTitle() + items.get(itemIndex).getCreatedAt();

			//filename, replace all non-alphanumeric with '' (empty), then replace '-' with '' (empty) and add mp3 extn

			resourceName = resourceName.replaceAll("[^a-zA-Z0-9]+", "").replaceAll("-", "");
	    	// Example: title "Ep 1: Rock!" and createdAt "x-9" give "Ep1Rockx9", so the file
	    	// looked for is ta_Ep1Rockx9.mp3 in the public podcasts folder.
	    	resourceName = "ta_"+resourceName+".mp3";

			Log.d("DOWNLOAD", "playing...");
			Log.d("DOWNLOAD", itemIndex+" - "+items.get(itemIndex).getUrl());
			Log.d("DOWNLOAD", "resourceName - "+resourceName);
	    
	    
			File file = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
					resourceName);
			// A downloaded file is prepared synchronously and started here, which also notifies
			// listeners; a stream is prepared asynchronously and this method does not start it.
			if (file.exists()) {

				FileInputStream is = new FileInputStream(file);

				Log.v("DOWNLOAD", "playing local file...");
				getInstance().setDataSource(is.getFD());
				getInstance().prepare();
				startMedia();
			} else {
				Log.v("DOWNLOAD", "streaming url...");
				getInstance().setDataSource(items.get(itemIndex).getUrl());
				getInstance().prepareAsync();
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void playMedia(boolean reset) {
		playMedia(reset, null);
	}
	/**
	 * Reloads the cursor's current row when reset is true or the current track has played to its
	 * end (position equals duration); otherwise it leaves the loaded track as it is. Either way it
	 * then starts playback, so reset false on a paused, unfinished track simply resumes it. A
	 * non-null cursor argument first replaces the shared playlist.
	 */
	public static void playMedia(boolean reset, Cursor musicListCursor) {
		try {
			if (musicListCursor != null ) {
				cursor = musicListCursor;
			}
			if(reset || getInstance().getCurrentPosition() == getInstance().getDuration()) {
				
				Log.d("mediamode", "playing mp3...");
				Log.d("mediamode", "isPodcast = false");
				setPodcast(false);
				setMediaTitle(cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE)));
				setMediaArtist(cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
				
				Uri sArtworkUri = Uri
						.parse("content://media/external/audio/albumart");
				
				Uri uri = ContentUris.withAppendedId(sArtworkUri, Integer.valueOf(cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))));
				Log.d("mediamode", "album art uri = "+uri.toString());
				ContentResolver res = TAContext.getAppContext().getContentResolver();
				InputStream in;
				Bitmap artwork;
				try {
					
					in = res.openInputStream(uri);
					artwork = BitmapFactory
							.decodeStream(in);
					setMediaArtBitmap(artwork);
				} catch (FileNotFoundException ex) {
					artwork =  BitmapFactory.decodeResource(TAContext.getAppContext()
							.getResources(), R.drawable.ic_now_playing);
					setMediaArtBitmap(artwork);
				}
				// Reset returns the player to the idle state, which setDataSource requires before
				// a new track can be loaded.
				getInstance().reset();
				// get the song id
				String _id = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				Uri	playableUri = Uri.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id);

				getInstance().setDataSource(
						TAContext.getAppContext(),
						playableUri);
				getInstance().prepare();
			} 

			if (getInstance() != null) {
				startMedia();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Returns false and plays nothing at the start of the list. In podcast mode the index moves
	 * only when the step stays in range; otherwise the cursor moves back and its new row is
	 * reloaded with reset true.
	 */
	public static boolean previous() {
		if(isPodcast) {
			if(currentItemsIndex-1 >=0) {
				playMedia(currentItems, --currentItemsIndex);
				return true;
			}
		} else {
			if(cursor.moveToPrevious()) {

				playMedia(true);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: with three podcast items at index 2, the check 2+1 < 3 fails and it returns false;
	 * at index 1 it plays item 2. For local music, moveToNext fails past the last row.
	 */
	public static boolean next() {
		if(isPodcast) {
			if(currentItemsIndex+1 < currentItems.size()) {
		
				playMedia(currentItems, ++currentItemsIndex);
				return true;
			}
		} else {
			if(cursor.moveToNext()) {

				playMedia(true);
				return true;
			}
		}
		return false;
	}
	
	public static void setPodcast(boolean isPodcast) {
		CurrentMediaPlayer.isPodcast = isPodcast;
	}
	
	public static boolean isPodcast() {
		return isPodcast;
	}
	public static void setMediaArtBitmap(Bitmap mediaArtBitmap) {
		CurrentMediaPlayer.mediaArtBitmap = mediaArtBitmap;
	}
	
	public static Bitmap getMediaArtBitmap() {
		return mediaArtBitmap;
	}
	
	public static void setMediaStationArt(String mediaStationArt) {
		CurrentMediaPlayer.mediaStationArt = mediaStationArt;
	}
	public static String getMediaStationArt() {
		return mediaStationArt;
	}
	
	public interface NowPlayingListener {
		void onNowPlayingChanged();
	}
	
	private static ArrayList<NowPlayingListener> nowPlayingListeners = new ArrayList<NowPlayingListener>(); 
	/**
	 * A listener that is already registered is not added twice, so it is notified once per change.
	 */
	public static void addListener(NowPlayingListener listener) {
		if(!nowPlayingListeners.contains(listener)) {
			nowPlayingListeners.add(listener);
		}
	}
	public static void removeListener(NowPlayingListener listener) {
		nowPlayingListeners.remove(listener);
	}
	
	private static void fireNowPlayingChanged() {
		for (NowPlayingListener listener : nowPlayingListeners) {
			listener.onNowPlayingChanged();
		}
	}
}
