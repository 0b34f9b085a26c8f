/*
 * Launch screen that paints a splash image over the whole display and routes onward through
 * mHandler: code 0 opens VideoPlayerActivity and closes the splash, and code -1 warns about being
 * offline, letting the user quit or open the player anyway. The back key quits the process.
 */
package com.Telbemex.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

//程序启动页
public class VideoSplashActivity extends Activity {
	/**
	 * Display width and height are read once and captured by the drawing view, so every redraw
	 * uses these same dimensions.
	 */
	@TargetApi(7)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Display display = getWindowManager().getDefaultDisplay();
		// 是面板的宽
		final int width = display.getWidth();
		// 是面板的高
		final int height = display.getHeight();
		// If decoding fails the bitmap is null and onDraw falls back to the background color.
		final Bitmap m_book_bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.videosplash);
		// The whole bitmap is stretched to the display without keeping aspect ratio: a 720x1280
		// image on a 1080x1920 display scales 1.5 times on both axes, while a different aspect
		// distorts.
		View backView = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				/**** View的内容由自己画 */
				if (m_book_bg == null)
					canvas.drawColor(getResources().getColor(R.color.background));
				else {
					// 源矩形为整张图片，目标矩形为整个面板
					canvas.drawBitmap(m_book_bg, new Rect(0, 0, m_book_bg
							.getWidth(), m_book_bg.getHeight()),
							new RectF(0, 0, width, height), null);
				}
			}
		};
		setContentView(backView);

		init();

	}

	public void init() {
	}

	/**
	 * The no-argument Handler runs messages on the thread that built the activity. what -1 means
	 * offline, 0 opens the player; other codes are ignored.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages are skipped while the handling thread is interrupted; super.handleMessage
			// runs either way.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -1:

					Toast.makeText(VideoSplashActivity.this, "没有联网,您处于离线模式", 0)
							.show();

					new AlertDialog.Builder(VideoSplashActivity.this)
							.setIcon(R.drawable.logo).setTitle("请确认")
							.setMessage(R.string.network_desc)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancel ends this activity and then the whole
											// process.
											VideoSplashActivity.this.finish();
											System.exit(0);
										}
									})
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Confirm opens the player on tab index 3 but, unlike
											// case 0, keeps the splash in the back stack.
											Intent intent = new Intent()
													.setClass(
															VideoSplashActivity.this,
															VideoPlayerActivity.class);
											intent.putExtra("tabidx", 3);
											startActivity(intent);

										}
									}).show();
					break;
				case 0:
					Intent intent = new Intent().setClass(
							VideoSplashActivity.this,
							VideoPlayerActivity.class);
					// The splash finishes after starting the player, so back from the player does
					// not return to it.
					intent.putExtra("tabidx", 2);
					startActivity(intent);
					VideoSplashActivity.this.finish();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handle = true;
		switch (keyCode) {
		// Back ends the process as well as the activity and reports the key handled; other keys
		// get default handling.
		case KeyEvent.KEYCODE_BACK:
			this.finish();

			System.exit(0);
			break;
		default:
			handle = super.onKeyDown(keyCode, event);
			break;
		}
		return handle;
	}
}
