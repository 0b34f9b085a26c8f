package io.vov.vitamio;

import java.io.IOException;

import android.content.Context;
import android.media.AudioManager;
import android.media.PlaybackParams;
import android.view.SurfaceHolder;

/**
 * Stand-in for Vitamio's MediaPlayer (Vitamio is a native video decoder, not rebuilt here).
 * It takes the path or URL and hands the decoding to the platform's android.media.MediaPlayer,
 * reporting prepared, buffering, video size, timed text and completion to the Vitamio-style
 * listeners. A platform error that nobody handles ends in completion, as on the platform.
 */
public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnTimedTextListener {
		void onTimedText(String text);

		void onTimedTextUpdate(byte[] pixels, int width, int height);
	}

	private final android.media.MediaPlayer mPlayer = new android.media.MediaPlayer();
	private boolean mLocal;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;

	public MediaPlayer(Context context) {
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setScreenOnWhilePlaying(true);
		mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
			if (mOnBufferingUpdateListener != null)
				mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		});
	}

	// path: a file path, file:// URL or a stream URL (http, https, rtsp).
	public void setDataSource(String path) throws IOException {
		mLocal = path.startsWith("/") || path.startsWith("file:");
		mPlayer.setDataSource(path);
	}

	public void setDisplay(SurfaceHolder holder) {
		mPlayer.setDisplay(holder);
	}

	public void prepareAsync() {
		mPlayer.prepareAsync();
	}

	public void start() {
		mPlayer.start();
	}

	public void pause() {
		mPlayer.pause();
	}

	public void seekTo(long msec) {
		mPlayer.seekTo((int) msec);
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public long getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public long getDuration() {
		return mPlayer.getDuration();
	}

	public int getVideoWidth() {
		return mPlayer.getVideoWidth();
	}

	public int getVideoHeight() {
		return mPlayer.getVideoHeight();
	}

	public void setPlaybackSpeed(float speed) {
		mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
	}

	public void release() {
		mPlayer.release();
	}

	// A local file is whole from the start, so it reports itself fully buffered once prepared;
	// streams report their buffering as the platform loads them.
	public void setOnPreparedListener(OnPreparedListener l) {
		mPlayer.setOnPreparedListener(mp -> {
			l.onPrepared(this);
			if (mLocal && mOnBufferingUpdateListener != null)
				mOnBufferingUpdateListener.onBufferingUpdate(this, 100);
		});
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mPlayer.setOnCompletionListener(mp -> l.onCompletion(this));
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> l.onVideoSizeChanged(this, width, height));
	}

	public void setOnTimedTextListener(OnTimedTextListener l) {
		mPlayer.setOnTimedTextListener((mp, text) -> l.onTimedText(text == null ? null : text.getText()));
	}
}
