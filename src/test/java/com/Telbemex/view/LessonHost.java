package com.Telbemex.view;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.WebUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Steps the lesson tests share: playable media, a lesson opened from the shelf, the stand-in's replies. */
public class LessonHost {
	/** The media player the app created last. */
	public static MediaPlayer player;

	/** Every source the app opens plays for a minute; no product lists are cached, as in a new process. */
	public static void media() {
		CacheProduct.mCacheProducts = null;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
	}

	/** The lesson page opened last. */
	public static ActivityController<product_video_activity> lesson;

	/** Taps the subtype at position of a shelf of count and opens its lesson page. */
	public static product_video_activity open(MainFrame main, int count, int position) throws Exception {
		SubtypeShelfFrameTest.shelf(main, count).performItemClick(null, position, 0);
		lesson = Robolectric.buildActivity(product_video_activity.class, Host.nextStarted(main)).setup();
		Waits.until(() -> page(lesson.get(), 0) != null && page(lesson.get(), 0).getAdapter().getCount() > 0);
		return lesson.get();
	}

	/** Taps the lesson's full-screen button and turns the device as the app asks. */
	public static void fullScreen() {
		lesson.get().findViewById(R.id.iv_stretch).performClick();
		RuntimeEnvironment.setQualifiers("+land");
		lesson.configurationChange();
	}

	/** The list of a page of the lesson: 0 chapters, 1 outline, 2 materials. */
	public static ListView page(product_video_activity lesson, int no) {
		return (ListView) ((ViewPager) lesson.findViewById(R.id.tabpager)).findViewWithTag(no);
	}

	/** Waits until the app plays the resource at ms or later. */
	public static void playAt(String resource, int ms) throws Exception {
		Waits.until(() -> {
			// Read once: the app may create its next player on another thread meanwhile.
			MediaPlayer last = player;
			return last != null && shadowOf(last).getState() == ShadowMediaPlayer.State.STARTED && shadowOf(last).getSourceUri() != null
					&& shadowOf(last).getSourceUri().toString().endsWith(resource) && last.getCurrentPosition() >= ms;
		});
	}

	/** The view with that id in the window put up last that holds one, such as a player's popup bars. */
	public static View shown(int id) {
		View found = null;
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			found = window.findViewById(id) != null ? window.findViewById(id) : found;
		}
		return found;
	}

	/** The stand-in's reply to a servlet, as the app reads it. */
	public static JSONObject post(StandIn standIn, String servlet, String... nameValues) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		return WebUtils.PostJsonFromUrl(standIn.base() + "/servlet/" + servlet, params);
	}
}
