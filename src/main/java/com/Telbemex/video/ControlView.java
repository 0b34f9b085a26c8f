/*
 * Overlay indicator for video gestures: a 128-pixel RelativeLayout with an icon and a title
 * showing volume, brightness, or a time for fast-forward, rewind or pause. Each setter picks the
 * icon, stores a label string and invalidates; onDraw then copies that label into the title.
 * Volume limits are read from the music stream when the view is built, and setVolume clamps
 * against them.
 */
package com.Telbemex.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ControlView extends RelativeLayout {

	/**
	 * Volume as a sweep angle from 0 to 360, kept in step with percent by setVolume.
	 */
	int arc = 0;
	public static final String TAG = "SoundView";
	Paint paint;
	int percent = 0;
	private int index;// 当前音量
	private int mMaxVolume;// 最大音量

	public interface OnVolumeChangedListener {
		void setYourVolume(int index);
	}

	private String text;
	private TextView title;
	private RelativeLayout container;
	private Context mContext;
	private LayoutInflater inflater;// 用于加载布局文件
 
	public ControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public ControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ControlView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Because a root is passed, inflate attaches the layout to this view and returns this view
	 * itself, so container and this are the same object. Current and maximum volume are read once
	 * here; later changes arrive only through setVolume.
	 */
	private void init() {
		inflater = LayoutInflater.from(mContext);// 获取视频布局文件
		container = (RelativeLayout) inflater.inflate(
				R.layout.video_control_indicate, this);
		// Size is in raw pixels, not dp, so the indicator's physical size varies with screen
		// density.
		RelativeLayout.LayoutParams param = new LayoutParams(128, 128);// 修改布局组成大小
		this.setLayoutParams(param);

		title = (TextView) container.findViewById(R.id.title);
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);// 获取手机媒体音量
		mMaxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 最大音量
		index = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);// 当前音量
		paint = new Paint();
	}

	/**
	 * The setters only store text and invalidate, so the new label reaches the title on the next
	 * draw pass.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (title != null) {
			title.setText(text);
		}
	}

	/**
	 * Consumes every touch so gestures over the indicator do not reach views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	//设置音量大小
	public void setVolume(int vol) {
		// Clamps to 0..mMaxVolume, then derives both scales with integer division: max 15 and vol
		// 7 give arc 2520/15 = 168 and percent 700/15 = 46 (truncated).
		if (vol > mMaxVolume)
			vol = mMaxVolume;
		if (vol < 0)
			vol = 0;
		index = vol;
		// Guards both divisions when the stream reports a maximum of 0.
		if (mMaxVolume == 0) {
			arc = 0;
			percent = 0;
		} else {
			arc = 360 * index / mMaxVolume;
			percent = 100 * index / mMaxVolume;
		}
		ImageView im = (ImageView) findViewById(R.id.imageView1);
		im.setImageResource(R.drawable.ic_media_volume);
		text = "音量" + percent + "%";
		invalidate();
	}

	//设置快进大小
	public void setFF(int total) {
		// total is in milliseconds: 3725000 gives hour 1, minute (3725-3600)/60 = 2, second
		// 3725%60 = 5, shown as 1:2:5 with no zero padding.
		int hour = total / 1000 / 3600;
		int minute = (total / 1000 - hour * 3600) / 60;
		int second = (total / 1000) % 60;
		ImageView im = (ImageView) findViewById(R.id.imageView1);
		im.setImageResource(R.drawable.ic_media_ff);
		text = "快进" + hour + ":" + minute + ":" + second + "秒";
		invalidate();

	}

	/**
	 * Same time breakdown as setFF; only the icon and the label prefix differ.
	 */
	public void setRew(int total) {
		int hour = total / 1000 / 3600;
		int minute = (total / 1000 - hour * 3600) / 60;
		int second = (total / 1000) % 60;
		ImageView im = (ImageView) findViewById(R.id.imageView1);
		im.setImageResource(R.drawable.ic_media_rew);
		text = "快退" + hour + ":" + minute + ":" + second + "秒";
		invalidate();
	}

	/**
	 * Same breakdown again, with the play icon and the pause label.
	 */
	public void setPause(int total) {
		int hour = total / 1000 / 3600;
		int minute = (total / 1000 - hour * 3600) / 60;
		int second = (total / 1000) % 60;
		ImageView im = (ImageView) findViewById(R.id.imageView1);
		im.setImageResource(R.drawable.ic_media_play_big);
		text = "暂停" + hour + ":" + minute + ":" + second + "秒";
		invalidate();
	}

	//设置屏幕亮度
	public void setBright(float total) {
		// Clamps to 0..1 and truncates to a whole percent, so 0.456 becomes 45.
		if (total > 1.0f)
			total = 1.0f;
		if (total < 0)
			total = 0.0f;
		int aaa = (int) (100 * total);
		ImageView im = (ImageView) findViewById(R.id.imageView1);
		im.setImageResource(R.drawable.ic_media_light);
		text = "亮度" + aaa + "%";
		invalidate();
	}

	private OnVolumeChangedListener mOnVolumeChangedListener;
	public void setOnVolumeChangeListener(OnVolumeChangedListener vListener) {
		this.mOnVolumeChangedListener = vListener;
	}
	

}
