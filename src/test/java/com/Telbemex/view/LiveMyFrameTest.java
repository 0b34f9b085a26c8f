/*
 * Tests the my-rooms tab (tab 3) of the main screen, reaching live_my_frame among the main
 * screen's attached fragments. Its rows are read as title|type strings, where type joins the room
 * number, time and topic with commas. Refreshing by the top-right button and by a pull gesture
 * must both end with the same three rooms, and tapping a room must start live_video_activity with
 * its id and JSON. LiveVideoActivityTest uses the frame and rows helpers to reach a room.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveMyFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Returns null until the tab's fragment is attached, so callers poll it inside Waits.until.
	 */
	static live_my_frame frame(MainFrame main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof live_my_frame)
				return (live_my_frame) f;
		return null;
	}

	/**
	 * Like the other list helpers, it skips header and footer positions and casts each item to the
	 * frame's ViewHolder.
	 */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			live_my_frame.ViewHolder h = (live_my_frame.ViewHolder) list.getItemAtPosition(i);
			out.add(h.strTitle + "|" + h.strType);
		}
		return out;
	}

	/**
	 * Sends a downward drag at x=10: down at y=10, a move to y=900 after 50 ms, and the finger
	 * lifted at y=900 after 100 ms; this 890-pixel drag from the top is the pull the refresh step
	 * relies on.
	 */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 900, 0));
	}

	@Test
	public void myRoomsArePaidAndFreeRefreshedByButtonAndPullAndOpenTheirRoom() throws Exception {
		// A room list cached from an earlier load, before the rooms opened.
		Config.Live = new JSONObject("{rtn:1,rooms:[]}");
		MainFrame main = Host.startAs("student2", "stu456");
		main.setTabItem(3);
		// mReady must be true before the toast is checked.
		Waits.until(() -> frame(main) != null && frame(main).mReady);
		// With the cached list holding no rooms, the frame reports the empty list with a toast
		// before any refresh.
		assertTrue(ShadowToast.showedToast("无直播信息"));
		ListView list = (ListView) frame(main).getView().findViewById(R.id.my_listview);

		frame(main).getView().findViewById(R.id.btn_rightTop).performClick();
		List<String> mine = Arrays.asList("Java直播课|房间号:1,周三,20点,第一讲", "Python回顾|房间号:2,5日9点,第二讲",
				"英语晨读|房间号:3,随时,7点,朗读");
		Waits.until(() -> rows(list).equals(mine));

		// Keeping the old reference lets the wait see that the pull stored a new Config.Live
		// object; it compares identity, not content.
		JSONObject before = Config.Live;
		pull(list);
		Waits.until(() -> Config.Live != before && frame(main).pd == null);
		assertEquals(mine, rows(list));

		// Position 2 is Python回顾, room 2, so the intent must carry roomid 2 and that room's JSON.
		list.performItemClick(null, 2, 0);
		Intent room = Host.nextStarted(main);
		assertEquals(live_video_activity.class.getName(), room.getComponent().getClassName());
		assertEquals(2, room.getIntExtra("roomid", 0));
		assertEquals("Python回顾", new JSONObject(room.getStringExtra("room")).getString("title"));
	}

	@Test
	public void aRowDrawnOnANewViewShowsItsRoom() throws Exception {
		Config.Live = null;
		MainFrame main = Host.startAs("student2", "stu456");
		main.setTabItem(3);
		Waits.until(() -> frame(main) != null && frame(main).getView() != null
				&& rows((ListView) frame(main).getView().findViewById(R.id.my_listview)).size() == 3);
		ListView list = (ListView) frame(main).getView().findViewById(R.id.my_listview);
		// Passing a null convertView makes the adapter build a new row view instead of reusing
		// one, a path the list's own drawing may not take.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Java直播课", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("房间号:1,周三,20点,第一讲", ((TextView) row.findViewById(R.id.txtType)).getText().toString());
	}
}
