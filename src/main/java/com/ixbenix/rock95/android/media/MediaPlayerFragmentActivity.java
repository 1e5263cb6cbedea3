/*
 * Shows the now-playing screen for the shared CurrentMediaPlayer: it fills the artwork and title,
 * then wires the play, previous, next, seek, back and map controls to that player. The completion
 * and prepared listeners on the shared player branch on isPodcast(). Non-podcast items
 * auto-advance when they end, while podcasts start only once prepared. mUpdateTimeTask is posted
 * on mHandler and re-posts itself every 100 ms to refresh the time labels and seek bar. Seek drags
 * and onDestroy remove it. For podcasts, the station is looked up from the channelsIndex,
 * sectionsIndex and stationsIndex intent extras.
 */
package com.ixbenix.rock95.android.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixbenix.rock95.android.MapActivity;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.Stations;

public class MediaPlayerFragmentActivity extends Activity {

	private Button mapModeButton;
	private ImageView mediaArtImageView;
	private TextView mediaNowPlayingTextView;
	private ImageButton mediaPreviousButton;
	private ImageButton mediaNextButton;
	private ImageButton mediaPlayButton;
	private TextView mediaCurrentDurationTextView;
	private TextView mediaDurationTextView;
	private SeekBar mediaSeekBar;
	private Stations selectedStation;
	private ImageView backImageView;
	private ProgressBar progressBar;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so mUpdateTimeTask may touch views directly.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_media_now_playing);

		mapModeButton = (Button) findViewById(R.id.btn_map_mode);
		mediaArtImageView = (ImageView) findViewById(R.id.iv_station_image);
		mediaNowPlayingTextView = (TextView) findViewById(R.id.tv_max_media_now_playing);
		mediaPreviousButton = (ImageButton) findViewById(R.id.btn_max_media_previous);
		mediaNextButton = (ImageButton) findViewById(R.id.btn_max_media_next);
		mediaPlayButton = (ImageButton) findViewById(R.id.btn_max_media_play);
		mediaCurrentDurationTextView = (TextView) findViewById(R.id.tv_media_current_duration);
		mediaDurationTextView = (TextView) findViewById(R.id.tv_media_duration);
		mediaSeekBar = (SeekBar) findViewById(R.id.sb_max_media_seek);
		backImageView = (ImageView) findViewById(R.id.iv_back);
		progressBar = (ProgressBar) findViewById(R.id.progressBarNowPlaying);

		// Podcast art is fetched asynchronously from getMediaStationArt() with progressBar shown
		// meanwhile; other media use the bitmap CurrentMediaPlayer already holds.
		if (CurrentMediaPlayer.isPodcast()) {
			new Utilities.DownloadMediaImageTask(mediaArtImageView, progressBar,
					CurrentMediaPlayer.getMediaStationArt()).execute();
		} else {
			mediaArtImageView.setImageBitmap(CurrentMediaPlayer.getMediaArtBitmap());
		}

		CurrentMediaPlayer.getInstance().setOnCompletionListener(
				new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Advancing goes through the next button's click handler, so the next()
						// call, UI event logging and refresh follow the same path as a tap.
						if (!CurrentMediaPlayer.isPodcast()) {
							Log.d("mediamode",
									"media is complete, play next()...");
							mediaNextButton.performClick();
							updateNowPlaying();
						}
					}
				});

		CurrentMediaPlayer.getInstance().setOnPreparedListener(
				new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Podcasts are started here rather than on a tap; the duration label is
						// shown once a prepared item exists.
						if (CurrentMediaPlayer.isPodcast()) {
							CurrentMediaPlayer.getInstance().start();
							mediaDurationTextView.setVisibility(View.VISIBLE);
							updateNowPlaying();
						}
					}
				});

		backImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mapModeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("DOWNLOAD",
						"CurrentMediaPlayer.getInstance().isPlaying() = "
								+ CurrentMediaPlayer.getInstance()
										.isPlaying());
				Utilities.addUiEvent("V15B01");
				// CLEAR_TOP with SINGLE_TOP reuses a MapActivity already on the back stack,
				// finishing the activities above it. The isFromMedia extra is delivered with the
				// intent.
				Intent intent = new Intent(TAContext.getCurrentActivity(),
						MapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("isFromMedia", true);
				MediaPlayerFragmentActivity.this.startActivity(intent);
				Log.d("DOWNLOAD",
						"CurrentMediaPlayer.getInstance().isPlaying() = "
								+ CurrentMediaPlayer.getInstance()
										.isPlaying());
			}
		});

		mediaPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon shows the action the next tap will take. Resuming also reposts the
				// refresh loop through updateProgressBar.
				if (CurrentMediaPlayer.getInstance().isPlaying()) {
					Utilities.addUiEvent("V15B02");
					CurrentMediaPlayer.getInstance().pause();
					mediaPlayButton.setImageResource(android.R.drawable.ic_media_play);
				} else {
					Utilities.addUiEvent("V15B03");
					CurrentMediaPlayer.getInstance().start();
					updateProgressBar();
					mediaPlayButton
							.setImageResource(android.R.drawable.ic_media_pause);
				}
			}
		});

		mediaPreviousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// previous() and next() return whether they moved. The UI event and refresh happen
				// only on true.
				if (CurrentMediaPlayer.previous()) {
					Utilities.addUiEvent("V15B04");
					updateNowPlaying();
				}
			}
		});

		mediaNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CurrentMediaPlayer.next()) {
					Utilities.addUiEvent("V15B05");
					updateNowPlaying();
				}
			}
		});

		mediaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The loop is stopped first so it cannot overwrite the dragged position. The
				// progress is converted to a player position against the total duration, and the
				// loop is restarted after the seek.
				mHandler.removeCallbacks(mUpdateTimeTask);
				int totalDuration = CurrentMediaPlayer.getInstance()
						.getDuration();
				int currentPosition = Utilities.progressToTimer(
						seekBar.getProgress(), totalDuration);

				CurrentMediaPlayer.getInstance().seekTo(currentPosition);
				updateProgressBar();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Pauses refreshing while the user drags, so the thumb follows the finger.
				mHandler.removeCallbacks(mUpdateTimeTask);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		// Fills the labels and starts the refresh loop; its first run comes 100 ms later.
		updateNowPlaying();
		updateProgressBar();
	}

	/**
	 * Reads the duration and position in milliseconds. Only the total is divided by 1000 before
	 * formatting, so a 245000 ms track passes 245 to formatIntoHHMMSS, while the raw position goes
	 * to milliSecondsToTimer. The closing postDelayed keeps the loop alive until removeCallbacks.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			int totalDuration = CurrentMediaPlayer.getInstance()
					.getDuration();
			int currentDuration = CurrentMediaPlayer.getInstance()
					.getCurrentPosition();

			mediaDurationTextView.setText(Utilities
					.formatIntoHHMMSS(totalDuration / 1000));
			mediaCurrentDurationTextView.setText(Utilities
					.milliSecondsToTimer(currentDuration));

			int progress = Utilities.getProgressPercentage(currentDuration,
					totalDuration);
			mediaSeekBar.setProgress(progress);

			mHandler.postDelayed(this, 100);
		}
	};

	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	private void updateNowPlaying() {
		Log.d("saveInstance", "updateNowPlaying()...");
		// Only switches the icon to pause; when the player is stopped the icon is left as it is.
		if (CurrentMediaPlayer.getInstance().isPlaying()) {
			mediaPlayButton.setImageResource(android.R.drawable.ic_media_pause);
		}
		if (CurrentMediaPlayer.isPodcast()) {
			mediaNowPlayingTextView.setText(Html.fromHtml("<b>"
					+ CurrentMediaPlayer.getMediaTitle() + "</b>"));
			// Any missing extra defaults to 0, so without extras the first station of section 0 in
			// channel 0 is used. Podcast art is downloaded again on every call.
			selectedStation = CurrentMediaChannelConfig.getStations(
					getIntent().getIntExtra("channelsIndex", 0),
					getIntent().getIntExtra("sectionsIndex", 0))[getIntent().getIntExtra(
					"stationsIndex", 0)];
			new Utilities.DownloadMediaImageTask(mediaArtImageView, progressBar,
					CurrentMediaPlayer.getMediaStationArt()).execute();
		} else {
			mediaNowPlayingTextView.setText(Html.fromHtml("<b>"
					+ CurrentMediaPlayer.getMediaArtist() + "</b><br/>"
					+ CurrentMediaPlayer.getMediaTitle()));
			mediaArtImageView.setImageBitmap(CurrentMediaPlayer.getMediaArtBitmap());
		}
	}

	@Override
	protected void onDestroy() {
		// Without this, the self-reposting runnable would keep running and updating views after
		// the activity is gone.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Logged after super.onBackPressed(), which has already begun finishing the activity.
		Utilities.addUiEvent("V15B06");
		finish();
	}
}
