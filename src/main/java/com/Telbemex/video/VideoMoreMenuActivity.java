/*
 * Full-screen landscape menu shown over video playback for one cached product. onCreate resolves
 * the product from the url extra, then prepares three entries: notes appear only when cached notes
 * exist, while the favorite and up icons switch to their active image when the url is already
 * marked. Choosing an entry returns a result to the caller and closes; touching outside the panel
 * closes with no result.
 */
package com.Telbemex.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Note;
import com.Telbemex.data.User;
import com.Telbemex.data.WebUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class VideoMoreMenuActivity extends Activity {
	private LinearLayout layout_2, layout_note, layout_favorite, layout_up;

	private CacheProduct product = null;
	private User viewerPreferences;
	private String mUrl;
	private User andUser;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_more_menu);

		layout_2 = (LinearLayout) findViewById(R.id.main_dialog_layout);
		// The empty listener makes the panel clickable, so taps on it are consumed there instead
		// of reaching onTouchEvent, which would close the menu.
		layout_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// The raw extra is normalized by WebUtils.getUrl; a null result ends setup here.
		mUrl = WebUtils.getUrl(url);
		// Returning here or at the product check leaves the menu open with no entry listeners, so
		// only a touch outside the panel or back closes it.
		if (mUrl == null) {
			C.showToast(getApplicationContext(), "没有传递url");
			return;
		}
		product = CacheProduct.getCacheProduct(getApplicationContext(), mUrl);

		if (product == null) {
			C.showToast(getApplicationContext(),
					"url不正确，无对应product");
			return;
		}
		layout_note = (LinearLayout) findViewById(R.id.layout_note);

		layout_favorite = (LinearLayout) findViewById(R.id.layout_favorite);

		layout_up = (LinearLayout) findViewById(R.id.layout_up);

		AndbookApp app = (AndbookApp) this.getApplicationContext();

		andUser = app.getUser_2();

		// Notes are looked up by the product id as a string; a null list and an empty list both
		// hide the entry.
		ArrayList<Note> array = Note.getCacheNote(getApplicationContext(),
				String.valueOf(product.getId()));
		if (array == null || array.size() == 0) {
			// Hide the note entry if no notes exist
			layout_note.setVisibility(View.GONE);
		} else {
			layout_note.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// Each entry replies with result code 1092 and an rtn extra (3 notes, 4
					// favorite, 5 up) telling the caller which action was picked, then closes.
					intent.putExtra("rtn", 3);
					setResult(1092, intent);
					finish();
				}
			});
		}

		// The user from the application is checked before viewerPreferences; a JSONException is
		// logged and leaves the flag false, so the default icon stays.
		boolean isFavorite = false;
		try {
			if (andUser != null) {
				isFavorite = andUser.isFavorite(mUrl);
			} else if (viewerPreferences != null) {
				isFavorite = viewerPreferences.isFavorite(mUrl);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (isFavorite) {
			ImageView img_favorite = (ImageView) findViewById(R.id.imageView4);
			img_favorite.setImageResource(R.drawable.mm_btn_favorite_on);
		}
		layout_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("rtn", 4);
				setResult(1092, intent);
				finish();
			}
		});

		// Up state is checked only for the application user; with none, the default icon is kept.
		boolean isUp = false;
		if (andUser != null) {
			isUp = andUser.isUp(mUrl);
		}
		if (isUp) {
			ImageView img_up = (ImageView) findViewById(R.id.imageView5);
			img_up.setImageResource(R.drawable.v_up_focus);
		}
		layout_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("rtn", 5);
				setResult(1092, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reached only by touches no view consumed, i.e. outside the panel, and closes without
		// setting a result.
		finish();
		return true;
	}

	/**
	 * Forces landscape before super.onResume on every resume, whatever was requested before; the
	 * check skips the request when already landscape.
	 */
	@Override
	protected void onResume() {
		// 不管之前什么，都是横屏
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

}
