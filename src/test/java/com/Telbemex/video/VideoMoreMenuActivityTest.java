/*
 * Checks the more menu of a video lesson: the favourite and the like it stores on the test server,
 * and the notes list it shows. choose opens the menu from the lesson's more button, taps one entry
 * and hands the menu's result back to the lesson, so each later menu is built from the state the
 * previous choice left.
 */
package com.Telbemex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.view.LessonHost;
import com.Telbemex.view.product_video_activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoMoreMenuActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** Opens the menu from the lesson, taps the entry and hands its choice back to the lesson. */
	private static VideoMoreMenuActivity choose(product_video_activity lesson, View more, int entry) throws Exception {
		more.performClick();
		Intent open = Host.nextStarted(lesson);
		VideoMoreMenuActivity menu = Host.start(open, VideoMoreMenuActivity.class);
		// Entry 0 only opens the menu. Any other id is tapped, after which the menu must be
		// finishing, and receiveResult then runs the lesson's onActivityResult with the menu's
		// result code and intent.
		if (entry != 0) {
			menu.findViewById(entry).performClick();
			assertTrue(menu.isFinishing());
			shadowOf(lesson).receiveResult(open, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		}
		return menu;
	}

	private static int icon(VideoMoreMenuActivity menu, int id) {
		// Gives the resource id the ImageView's drawable was created from, so icons compare
		// directly with R.drawable ids.
		return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean stored(String servlet, String key) throws Exception {
		String value = LessonHost.post(standIn, servlet, "userid", "student1").get("value").toString();
		return value.contains(key);
	}

	@Test
	public void storesTheFavouriteAndTheLikeAndShowsTheNotesOfTheLesson() throws Exception {
		LessonHost.media();
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		LessonHost.fullScreen();
		View more = LessonHost.shown(R.id.btnMore);
		// Java简介 first, then Java变量, whose notes the menu is to show.
		LessonHost.page(lesson, 0).performItemClick(null, 0, 0);
		LessonHost.playAt("java_intro.mp4", 30000);
		LessonHost.page(lesson, 0).performItemClick(null, 2, 0);
		LessonHost.playAt("java_vars.mp4", 0);

		VideoMoreMenuActivity menu = choose(lesson, more, R.id.layout_favorite);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_note).getVisibility());
		// The icon shows the state from when the menu opened, before the tap, so the favourite is
		// still off here and on in the next menu.
		assertEquals(R.drawable.mm_btn_favorite_off, icon(menu, R.id.imageView4));
		Waits.until(() -> stored("ajGetFavoriteProducts", "java_vars.mp4"));

		menu = choose(lesson, more, R.id.layout_up);
		assertEquals(R.drawable.mm_btn_favorite_on, icon(menu, R.id.imageView4));
		Waits.until(() -> stored("ajGetUpProducts", "\"java_vars.mp4\":[\"student1\"]"));

		menu = choose(lesson, more, R.id.layout_note);
		// The like chosen in the second menu now shows as v_up_focus on imageView5.
		assertEquals(R.drawable.v_up_focus, icon(menu, R.id.imageView5));
		PopupWindow notes = shadowOf(lesson.getApplication()).getLatestPopupWindow();
		assertTrue(notes.isShowing());
		ListView list = (ListView) notes.getContentView().findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("变量声明", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText());
	}
}
