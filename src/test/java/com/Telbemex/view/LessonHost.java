package com.Telbemex.view;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.WebUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Steps the lesson tests share: playable media, a lesson opened from the shelf, the stand-in's replies. */
class LessonHost {
	/** The media player the app created last. */
	static MediaPlayer player;

	/** Every source the app opens plays for a minute. */
	static void media() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
	}

	/** Taps the subtype at position of a shelf of count and opens its lesson page. */
	static product_video_activity open(MainFrame main, int count, int position) throws Exception {
		SubtypeShelfFrameTest.shelf(main, count).performItemClick(null, position, 0);
		product_video_activity lesson = Host.follow(main, product_video_activity.class);
		Waits.until(() -> page(lesson, 0) != null && page(lesson, 0).getAdapter().getCount() > 0);
		return lesson;
	}

	/** The list of a page of the lesson: 0 chapters, 1 outline, 2 materials. */
	static ListView page(product_video_activity lesson, int no) {
		return (ListView) ((ViewPager) lesson.findViewById(R.id.tabpager)).findViewWithTag(no);
	}

	/** Waits until the app plays the resource at ms or later. */
	static void playAt(String resource, int ms) throws Exception {
		Waits.until(() -> player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
				&& shadowOf(player).getSourceUri().toString().endsWith(resource) && player.getCurrentPosition() >= ms);
	}

	/** The stand-in's reply to a servlet, as the app reads it. */
	static JSONObject post(StandIn standIn, String servlet, String... nameValues) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		return WebUtils.PostJsonFromUrl(standIn.base() + "/servlet/" + servlet, params);
	}
}
