/*
 * Shows one cached news item, picked by the "position" query parameter of the intent's data Uri.
 * onCreate looks the item up in News.getCacheNews and fills the header, title, memo and content
 * text. onPostCreate then starts a thread that fetches the picture, trying up to three URLs. The
 * thread decodes the picture into bm and posts message 2104, and mHandler sizes the ImageView to
 * the screen width and shows it. The static context points at this instance and is cleared in
 * onDestroy.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.IO;
import com.Telbemex.data.News;
import com.Telbemex.data.UI;
import com.Telbemex.data.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class news_details_activity  extends BaseActivity{

	public static Context context;

	private AndbookApp app = null;
	private Uri mUri;
	private News mNews;

	ImageView img;

	private TextView txtTitle, txtMemo;
	TextView txtContent;

	int screenWidth = 0;

	Bitmap bm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_details);
		
		this.context = this;

		app = (AndbookApp) this.getApplicationContext();

		Display display = this.getWindowManager().getDefaultDisplay();
		// Kept for the handler, which sizes the picture to this width.
		screenWidth = display.getWidth();

		Intent intent = getIntent();
		mUri = intent.getData();


		if (mUri == null) {
			Toast t = Toast.makeText(this, "产品的url信息有误，无法打开 ",
					Toast.LENGTH_SHORT);
			t.show();
		} else {
			
			//得到position
			int position = 0;
			try {
				String positionString = mUri.getQueryParameter("position");
				// A missing or non-numeric parameter makes valueOf throw; this, and an index past
				// the end of feed (position 3 in a three-item list), lands in the catch, which
				// logs the Uri and returns with mNews still null.
				position = Integer.valueOf(positionString);
				
				//从缓存list中得到news
				if (position < 0)
					return;

				ArrayList<News> feed = News.getCacheNews(this);

				if (feed == null) {

					C.showToast(this,"没有新闻信息");

					return;
				}
				mNews = feed.get(position);
			} catch (Exception e) {
				Utils.log("uri is error : " + mUri.toString());
				return;
			}

			initHead();

			tv_head.setText("新闻");
			btn_leftTop.setVisibility(View.VISIBLE);
			btn_rightTop.setVisibility(View.INVISIBLE);

			// The left header button finishes the activity, the same as the back key.
			btn_leftTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			img = (ImageView) findViewById(R.id.imageNews);

			txtTitle = (TextView) findViewById(R.id.textTitle);
			txtMemo = (TextView) findViewById(R.id.textMemo);
			txtContent = (TextView) findViewById(R.id.textContent);

			txtTitle.setText(mNews.getTitle());

			txtContent.setText(mNews.getIntroduce());

			// The memo joins the news type and the value of getId after the "发布时间" label.
			txtMemo.setText(mNews.getType() + ",发布时间:" + mNews.getId());
		}
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// This runs even when onCreate returned early; getPicture then does nothing, because mNews
		// is null.
		this.getPicture();
	}
	

	void getPicture() {

		Thread t = new Thread() {
			public void run() {
				//联网获取图片，依次尝试大图、原图、另一种大图
				try {
					
					if (mNews != null)
					{

						String p = mNews.getPicture();
						
						if (p != null)
						{
							String url = null;
							InputStream content = null;
							
							// Three URLs are tried in order: large picture with argument 0, the
							// original as "jpg", then large picture with argument 1; an exception
							// from the third leaves these tries, and an IOException there ends the
							// thread with no message posted.
							try {

								url = IO.toLargePictureURL(p, 0);
								content = (InputStream) new URL(url).getContent();
							} catch (Exception e) {
								try {

									url = IO.toOriginPictureURL(p, "jpg");
									content = (InputStream) new URL(url).getContent();
								} catch (Exception e2) {

									url = IO.toLargePictureURL(p, 1);
									content = (InputStream) new URL(url).getContent();
								}
							}

							try {
								// decodeStream returns null when the data is not a picture, which
								// the handler checks for; the stream is closed in finally even if
								// decoding throws.
								bm = BitmapFactory.decodeStream(content);
							} finally {
								content.close();
							}


							mHandler.sendEmptyMessage(2104);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();

				}
				
			}
		};
		t.start();
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {

				case 2104: {
					
					if (bm != null) {
						// The layout params come from the bitmap and screenWidth, so the image
						// view is sized before the bitmap is set.
						android.widget.LinearLayout.LayoutParams param = UI
								.getLayoutParams(bm, screenWidth);

						img.setLayoutParams(param);
						
						img.setImageBitmap(bm);
					}

				}
					break;

				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Cleared only if context still points at this instance, so a newer instance's reference
		// is kept.
		if (context == this)
			context = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean rtn = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;
	}
	
}
