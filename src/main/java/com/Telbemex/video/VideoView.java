package com.Telbemex.video;

import java.io.IOException;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

// 视频播放控件: a SurfaceView that plays a URI with the platform MediaPlayer. The players
// (layouts video_main, product_video) start it from their prepared listener and size it with
// setVideoScale once the video size is known.
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

	public interface MySizeChangeLinstener {
		void doMyThings();
	}

	private MediaPlayer mPlayer = null;
	private SurfaceHolder mHolder = null;
	private boolean mPrepared = false;
	private int mVideoWidth = 0, mVideoHeight = 0;
	private int mBufferPercent = 0;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MySizeChangeLinstener mMySizeChangeLinstener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	// Drops the current player and opens uri; the prepared listener is told when it can start.
	public void setVideoURI(Uri uri) {
		stopPlayback();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mp);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mp);
			}
		});
		// Returning false hands the error on to the completion listener, as MediaPlayer does.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mPrepared = false;
				return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				mBufferPercent = percent;
			}
		});
		mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				mVideoWidth = width;
				mVideoHeight = height;
				if (mMySizeChangeLinstener != null)
					mMySizeChangeLinstener.doMyThings();
			}
		});
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setScreenOnWhilePlaying(true);
		if (mHolder != null)
			mPlayer.setDisplay(mHolder);
		try {
			mPlayer.setDataSource(getContext(), uri);
			mPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	public void start() {
		if (mPrepared)
			mPlayer.start();
	}

	public void pause() {
		if (mPrepared && mPlayer.isPlaying())
			mPlayer.pause();
	}

	// msec: milliseconds from the start.
	public void seekTo(int msec) {
		if (mPrepared)
			mPlayer.seekTo(msec);
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	// Milliseconds; -1 until the player is prepared.
	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	// How much of a streamed source has been loaded, in percent (0 for local files).
	public int getBufferPercentage() {
		return mPlayer != null ? mBufferPercent : 0;
	}

	public void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mBufferPercent = 0;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	// Resizes the view (and so the picture) to width x height pixels.
	public void setVideoScale(int width, int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	// l is told each time the video size becomes known or changes.
	public void setMySizeChangeLinstener(MySizeChangeLinstener l) {
		mMySizeChangeLinstener = l;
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
