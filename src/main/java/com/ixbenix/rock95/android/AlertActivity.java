/*
 * Shows a full-screen traffic alert passed in through the launching Intent, lets the volume keys
 * and an on-screen seek bar set the sound level, then closes itself after about five seconds.
 * onCreate reads the "alert" extra and an optional "pngResourceId", takes the image from that
 * resource or else from a file under the app's files directory, joins the alert's text lines, and
 * sets the static isAlertRed flag from the image path. initVolumeControls fills the audioManager
 * and volumeSeekbar fields that onKeyDown relies on. Session start and end are reported to
 * ClickStreamV2 from onResume and onStop.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbenix.rock95.android.fragments.DriveModeFragmentActivity;

import java.io.File;

public class AlertActivity extends Activity {
	private Context context;
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	
	/**
	 * Static, so other classes can read it after the alert is gone; onCreate resets it to false
	 * and sets it true when the background image path does not contain "green".
	 */
	public static boolean isAlertRed;
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the close slides down over a static screen, the reverse of
		// the slide_up used when onCreate opens the alert.
		overridePendingTransition(R.anim.slide_static, R.anim.slide_down);		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    ClickStreamV2.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   ClickStreamV2.onEndSession(this);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				// DTMF and MUSIC each move one step, but the bar is set from DTMF only; that
				// setProgress fires the listener in initVolumeControls, which then sets MUSIC to
				// the DTMF level as well.
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamVolume(AudioManager.STREAM_DTMF) - 1, 0);
	    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0);
	    		volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
			}
        	return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
		{
			audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamVolume(AudioManager.STREAM_DTMF) + 1, 0);
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
    		volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
		}
        	return true;
        }
      
        // Every other key is reported as not handled.
        return false;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is swallowed here, such as a missing extra or an unreadable
		// image, so the timed close below still starts; only the early return for a restart skips
		// it.
		try {
			super.onCreate(savedInstanceState);

			if (GUIUtilities.restartAppIfNeeded(TAContext.getAppContext(), this)) {
				return;
			}

	        // requestWindowFeature must come before setContentView, or the platform throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);

	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Together these flags keep the screen on and show the alert over the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			setContentView(R.layout.layout_alert);

			context = this;
			overridePendingTransition(R.anim.slide_up, R.anim.slide_static);
			isAlertRed = false;

			// Points the hardware volume keys at the same stream the seek bar controls.
			setVolumeControlStream(AudioManager.STREAM_DTMF);
			initVolumeControls();

			TrafficState.Alert alert  = (TrafficState.Alert) getIntent().getSerializableExtra("alert");
			// A value of 0 means no bundled image, so the image is read from a file instead.
			int pngResourceId = getIntent().getIntExtra("pngResourceId", 0);

			if (alert != null) {
				String path = alert.getBgimage();
				
				ImageView alertImageView = (ImageView) findViewById(R.id.AlertImageView);
				if(pngResourceId != 0) {
					alertImageView.setImageResource(pngResourceId);
				} else {
					// The path is relative to getFilesDir, so a path "a/b.png" resolves to
					// <filesDir>/a/b.png. If decodeFile returns null for a missing file, bm.copy
					// throws, the catch swallows it, and the text is never set.
					File imageFile = new File(TAContext.getAppContext().getFilesDir(),path);
					Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					alertImageView.setImageBitmap(bm.copy(bm.getConfig(), true));			
				}
					
				TrafficState.Text[] text = alert.getText();
				// This test runs even when a bundled resource image was shown, so the colour
				// always comes from the path.
				if(path.indexOf("green") == -1) {
					isAlertRed = true;
				}
	
				String alertText = "";
				// Each line is followed by a newline, so the lines "A" and "B" become "A\nB\n",
				// ending with a newline.
				for (int i=0; i<text.length; i++) {
					alertText += text[i].getLine();
					alertText += "\n";
				}
				TextView alertTextView = (TextView) findViewById(R.id.AlertTextView);
				alertTextView.setText(alertText);			
			}
		} catch (Throwable t) {
		}

		// finish the activity after 5 sec
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try
				{
					// The five-second wait runs off the UI thread. An interrupt or any other
					// throwable ends it early, and onPostExecute ignores the result and closes
					// anyway.
					Thread.sleep(5000);
				}

				catch (InterruptedException e) {}
				catch (Throwable e) {
					return e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Sets the static flag in DriveModeFragmentActivity on every timed close, before
				// the activity finishes.
				DriveModeFragmentActivity.isPlayLastAlertEnabled = true;
				AlertActivity.this.finish();
			}
		}.execute((Object)null);
	}
	
	/**
	 * The bar's range and starting position come from DTMF. The listener also fires when onKeyDown
	 * calls setProgress, and it writes the same value to both DTMF and MUSIC, so MUSIC ends at the
	 * DTMF level.
	 */
	private void initVolumeControls()
	{
		try{
			volumeSeekbar = (SeekBar)findViewById(R.id.sb_volume_rocker);
			audioManager = (AudioManager) getSystemService(
		       Context.AUDIO_SERVICE );
		    volumeSeekbar.setMax(
		        audioManager.getStreamMaxVolume(
		            AudioManager.STREAM_DTMF ) );
		    volumeSeekbar.setProgress(
		            audioManager.getStreamVolume(
		                AudioManager.STREAM_DTMF ) );
		    volumeSeekbar.setOnSeekBarChangeListener(
		    		new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
					    	
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							 // Both streams get the raw progress value, so a progress of 5 sets
							 // each stream to 5 whatever MUSIC's own maximum is.
							 audioManager.setStreamVolume(
								         AudioManager.STREAM_DTMF, progress, 0 );
					    	 audioManager.setStreamVolume(
						         AudioManager.STREAM_MUSIC, progress, 0 );
							
						}
		    			
		    		} );
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
