/*
 * Shows a picture whose address comes in the intent. onCreate puts the address on screen, fetches
 * the bitmap on a background thread and sends it to a Handler, which sets it on the view from the
 * main thread.
 */
package com.Telbemex.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.Telbemex.R;

/**
 * Shows one picture of a web page, given by its address in the extra "image".
 */
public class ShowWebImageActivity extends Activity {
	private ZoomableImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_webimage);
		final String image = getIntent().getStringExtra("image");
		((TextView) findViewById(R.id.show_webimage_imagepath_textview)).setText(image);
		imageView = (ZoomableImageView) findViewById(R.id.show_webimage_imageview);
		new Thread() {
			public void run() {
				try {
					// The download runs off the main thread. A failure is only printed, so the
					// view stays empty.
					Bitmap bm = IO.returnBitMap(ShowWebImageActivity.this, image);
					mHandler.sendMessage(mHandler.obtainMessage(1, bm));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The Handler is bound to the thread that creates the activity, so handleMessage may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj != null) imageView.setImageBitmap((Bitmap) msg.obj);
		}
	};
}
