package com.Telbemex.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

// 音量控件: a column of bars, one per step of the music volume, lit up to the current level.
// A touch picks a level and hands it to the listener, which sets the stream volume.
public class SoundView extends View {

	public interface OnVolumeChangedListener {
		void setYourVolume(int index);
	}

	private AudioManager mAudioManager;
	private Paint mPaint = new Paint();
	private OnVolumeChangedListener mOnVolumeChangedListener;

	public SoundView(Context context) {
		super(context);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setOnVolumeChangeListener(OnVolumeChangedListener l) {
		mOnVolumeChangedListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int index = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (max <= 0)
			return;
		float step = (float) getHeight() / max;
		for (int i = 0; i < max; i++) {
			// Bar i counts from the bottom; it is lit while the volume is above i.
			mPaint.setColor(i < index ? 0xFFFFFFFF : 0xFF555555);
			float bottom = getHeight() - i * step;
			canvas.drawRect(0, bottom - step + 2, getWidth(), bottom, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The top edge is the maximum volume and the bottom edge silence.
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int index = Math.round(max * (getHeight() - event.getY()) / getHeight());
		index = Math.max(0, Math.min(max, index));
		if (mOnVolumeChangedListener != null)
			mOnVolumeChangedListener.setYourVolume(index);
		invalidate();
		return true;
	}
}
