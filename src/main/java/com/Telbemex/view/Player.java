package com.Telbemex.view;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The recorded voice of a pdf_page_activity lesson. While it plays, it moves the activity's
 * musicProgress bar, whose max is the duration and progress the position, both in seconds, and
 * hands the position to setAction, which turns to the page the recording speaks about.
 */
public class Player {
	public MediaPlayer mediaPlayer;
	private final pdf_page_activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStopped = false;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mStopped)
				return;
			try {
				if (mediaPlayer.isPlaying()) {
					int pos = mediaPlayer.getCurrentPosition();
					int duration = mediaPlayer.getDuration();
					if (duration > 0 && mActivity.musicProgress != null) {
						mActivity.musicProgress.setMax(duration / 1000);
						mActivity.musicProgress.setProgress(pos / 1000);
					}
					mActivity.setAction(pos / 1000);
				}
			} catch (IllegalStateException e) {
				Log.d("Player", "not ready: " + e);
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	public Player(pdf_page_activity activity) {
		mActivity = activity;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public void playUrl(String url) {
		playUrl(url, 0);
	}

	/**
	 * Plays url (http or file://) from startMs. Called from a worker thread: it prepares the
	 * recording there and starts the progress updates on the main thread.
	 */
	public void playUrl(String url, int startMs) {
		try {
			synchronized (this) {
				if (mStopped)
					return;
				mediaPlayer.reset();
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepare();
				if (startMs > 0 && startMs < mediaPlayer.getDuration())
					mediaPlayer.seekTo(startMs);
				mediaPlayer.start();
			}
			mHandler.removeCallbacks(mTick);
			mHandler.post(mTick);
		} catch (Exception e) {
			Log.e("Player", "cannot play " + url, e);
		}
	}

	/** Stops the recording for good and frees the player. */
	public synchronized void stop() {
		mStopped = true;
		mHandler.removeCallbacks(mTick);
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				Log.d("Player", "stop before start: " + e);
			}
			mediaPlayer.release();
		}
	}
}
