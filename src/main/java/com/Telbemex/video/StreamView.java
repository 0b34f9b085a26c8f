package com.Telbemex.video;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import com.Telbemex.data.C;
import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

// 直播播放页: plays a live room's stream (extra "url", e.g. an HLS .m3u8 address) full screen
// with Vitamio's MediaPlayer on the surface of layout mediaplayer_2. live_list_activity and
// live_details_activity open it for rooms that are on air; replays go to VideoPlayerActivity.
public class StreamView extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnCompletionListener {

	private SurfaceView mSurface;
	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mediaplayer_2);
		mSurface = (SurfaceView) findViewById(R.id.surface);
		mSurface.getHolder().addCallback(this);

		mPlayer = new MediaPlayer(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		mPlayer.setOnCompletionListener(this);
		try {
			mPlayer.setDataSource(getIntent().getStringExtra("url"));
			mPlayer.prepareAsync();
		} catch (Exception e) {
			C.showToast(this, "直播暂未开始，请稍后打开");
			finish();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	// Fits the picture to the screen, keeping its aspect ratio.
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (width == 0 || height == 0)
			return;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		if (width * dm.heightPixels > dm.widthPixels * height) {
			lp.width = dm.widthPixels;
			lp.height = dm.widthPixels * height / width;
		} else {
			lp.height = dm.heightPixels;
			lp.width = dm.heightPixels * width / height;
		}
		mSurface.setLayoutParams(lp);
	}

	// The stream ended, or could not be played.
	public void onCompletion(MediaPlayer mp) {
		C.showToast(this, "直播已结束");
		finish();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The player follows the surface itself; a new size needs nothing here.
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mPlayer.setDisplay(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null)
			mPlayer.release();
	}
}
