/*
 * Each setVideoPath releases any earlier player and builds a new one whose callbacks feed the
 * listeners stored here. The surface callbacks attach the display whether the surface appears
 * before or after the player. Until the prepared callback sets mPrepared, start and seek do
 * nothing, and position, duration and size read 0.
 */
package io.vov.vitamio.widget;

import java.io.IOException;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for Vitamio's VideoView (Vitamio is a native video decoder, not rebuilt here): a
 * SurfaceView that plays a path or URL through the stand-in io.vov.vitamio.MediaPlayer and
 * reports prepared, buffering updates, timed text and completion. A new source plays as soon
 * as it is prepared; the app calls start only to resume.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

	private MediaPlayer mPlayer;
	private SurfaceHolder mHolder;
	private boolean mPrepared;
	private int mBufferPercent;
	private MediaController mMediaController;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnTimedTextListener mOnTimedTextListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	// The app keeps the controller hidden and draws its own controls.
	public void setMediaController(MediaController controller) {
		mMediaController = controller;
	}

	public void setVideoURI(Uri uri) {
		setVideoPath(uri.toString());
	}

	public void setVideoPath(String path) {
		stopPlayback();
		mPlayer = new MediaPlayer(getContext());
		mPlayer.setOnPreparedListener(mp -> {
			mPrepared = true;
			mp.start();
			if (mOnPreparedListener != null)
				mOnPreparedListener.onPrepared(mp);
		});
		mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
			mBufferPercent = percent;
			if (mOnBufferingUpdateListener != null)
				mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
		});
		mPlayer.setOnCompletionListener(mp -> {
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(mp);
		});
		if (mOnTimedTextListener != null)
			mPlayer.setOnTimedTextListener(mOnTimedTextListener);
		if (mHolder != null)
			mPlayer.setDisplay(mHolder);
		try {
			mPlayer.setDataSource(path);
		} catch (IOException e) {
			throw new IllegalArgumentException(path, e);
		}
		mPlayer.prepareAsync();
	}

	public void start() {
		if (mPrepared)
			mPlayer.start();
	}

	public void pause() {
		if (isPlaying())
			mPlayer.pause();
	}

	public void seekTo(long msec) {
		if (mPrepared)
			mPlayer.seekTo(msec);
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	public long getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public long getDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	public int getBufferPercentage() {
		return mBufferPercent;
	}

	public int getVideoWidth() {
		return mPrepared ? mPlayer.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return mPrepared ? mPlayer.getVideoHeight() : 0;
	}

	public void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mBufferPercent = 0;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener l) {
		mOnTimedTextListener = l;
		if (mPlayer != null)
			mPlayer.setOnTimedTextListener(l);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null)
			mPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mHolder = holder;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}
}
