/*
 * Drives the live-course list screen from the main screen's shelf under Robolectric. The tests
 * wait for the rows it loads from the standIn rule's server and narrow them with the filter
 * screen's result, then tap a row. The rows helper turns each data row into a title|time|type
 * string, so a check fails if either the order or the text differs. The first test follows an
 * on-air room to StreamView and the media player behind it. The second follows a finished room to
 * VideoPlayerActivity and shows that tapping a not-started room only raises a toast.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;
import com.Telbemex.data.WebUtils;
import com.Telbemex.video.StreamView;
import com.Telbemex.video.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LiveListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Runs from the first position after the header views to the last position before the footer
	 * views. Each item is cast straight to live_list_activity.ViewHolder, so the adapter must
	 * return its holders as items.
	 */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			live_list_activity.ViewHolder h = (live_list_activity.ViewHolder) list.getItemAtPosition(i);
			out.add(h.strTitle + "|" + h.strTime + "|" + h.strType);
		}
		return out;
	}

	/** Taps the live course on the shelf (tab 1), as the user does. */
	private static live_list_activity openFromShelf(MainFrame main) throws Exception {
		// If no subtype_shelf_frame is attached, shelf stays null and the next statement throws
		// NullPointerException, so the main screen must already hold that fragment.
		subtype_shelf_frame shelf = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof subtype_shelf_frame)
				shelf = (subtype_shelf_frame) f;
		GridView grid = (GridView) shelf.getView().findViewById(R.id.bookShelf);
		// A one-element array lets the lambda below store the index it finds; -1 means no match
		// yet.
		int[] live = { -1 };
		// The grid fills asynchronously, so the scan repeats until an item with subtype 直播
		// appears; if several items match, the last index wins.
		Waits.until(() -> {
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				if (((subtype_shelf_frame.SubtypeHolder) grid.getAdapter().getItem(i)).sb.getSubtype().equals("直播"))
					live[0] = i;
			return live[0] >= 0;
		});
		grid.performItemClick(null, live[0], 0);
		return Host.follow(main, live_list_activity.class);
	}

	/** Once every load the list started has ended, picks a state in the filter and hands its result back to the list. */
	private static void filter(live_list_activity list, String state) throws Exception {
		Waits.loaded(live_list_activity.class);
		list.findViewById(R.id.btn_rightTop).performClick();
		// The filter screen is not launched by the framework: its intent is taken from the list
		// and started by hand, and further down its result code and intent are handed back through
		// receiveResult.
		Intent ask = Host.nextStarted(list);
		filter_live_list_activity f = Host.start(ask, filter_live_list_activity.class);
		// The radio buttons are the children of the first child of filter_product_layout; only a
		// button whose text equals state is clicked, and a state no button shows clicks nothing.
		ViewGroup group = (ViewGroup) ((ViewGroup) f.findViewById(R.id.filter_product_layout)).getChildAt(0);
		for (int i = 0; i < group.getChildCount(); i++)
			if (((RadioButton) group.getChildAt(i)).getText().equals(state))
				group.getChildAt(i).performClick();
		shadowOf(list).receiveResult(ask, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
	}

	@Test
	public void theLiveCourseListsItsRoomsFiltersThemAndStreamsOneOnAir() throws Exception {
		// Config.Live holds a cached room list (LiveMyFrameTest fills it), so clearing it discards
		// any list left behind by an earlier test.
		Config.Live = null;
		LessonHost.media();
		MainFrame main = Host.startAs("student1", "stu123");
		live_list_activity live = openFromShelf(main);
		ListView list = (ListView) live.findViewById(R.id.my_listview);
		// The unfiltered list must show four rooms in this order, with no room 3 left out and no
		// room 4, and pd must also be null before the filter is used.
		Waits.until(() -> rows(list).equals(Arrays.asList("Java直播课|周三,20点|第一讲;房间号:1;免费",
				"Python回顾|5日9点|第二讲;房间号:2;免费", "英语晨读|随时,7点|朗读;房间号:3;免费",
				"口语冲刺|12日18点|小班;房间号:5;价格30元")) && live.pd == null);

		filter(live, "进行中");
		Waits.until(() -> rows(list).equals(Arrays.asList("Java直播课|周三,20点|第一讲;房间号:1;免费")));
		assertEquals("直播列表[进行中]", ((TextView) live.findViewById(R.id.tv_head)).getText().toString());

		// The server's port appears twice in the expected address: once in the host part and once
		// as the castip parameter.
		String port = "127.0.0.1:" + standIn.server.getPort();
		String hls = "http://" + port + "/hls/ch1.m3u8?userid=student1&castip=" + port;
		list.performItemClick(null, 1, 0);
		Intent on = Host.nextStarted(live);
		assertEquals(hls, on.getStringExtra("url"));
		StreamView stream = Host.start(on, StreamView.class);
		// The stream is checked through the shadow of LessonHost.player: its data source must be
		// the hls address and its state must be STARTED.
		Waits.until(() -> DataSource.toDataSource(hls).equals(shadowOf(LessonHost.player).getDataSource())
				&& shadowOf(LessonHost.player).getState() == ShadowMediaPlayer.State.STARTED);
		assertFalse(stream.isFinishing());
	}

	@Test
	public void aFinishedRoomReplaysItsRecordInThePlayerAndOneNotStartedIsRefused() throws Exception {
		Config.Live = null;
		LessonHost.media();
		MainFrame main = Host.startAs("student1", "stu123");
		live_list_activity live = openFromShelf(main);
		ListView list = (ListView) live.findViewById(R.id.my_listview);
		filter(live, "已结束");
		// The 已结束 filter must leave exactly one room.
		Waits.until(() -> rows(list).size() == 1 && live.pd == null);
		list.performItemClick(null, 1, 0);
		Intent replay = Host.nextStarted(live);
		assertEquals(VideoPlayerActivity.class.getName(), replay.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + standIn.server.getPort() + "/data/1/live/ch2-1.mp4", replay.getDataString());
		// getUrlSize asks the server for the recording, which shows the file is served and not
		// only named in the intent.
		assertTrue(WebUtils.getUrlSize(replay.getDataString()) > 0);
		assertEquals("video/*", replay.getType());
		Host.start(replay, VideoPlayerActivity.class);
		LessonHost.playAt("/data/1/live/ch2-1.mp4", 0);
		assertEquals("直播回放", ((TextView) LessonHost.shown(R.id.btnBack)).getText().toString());

		filter(live, "未开始");
		Waits.until(() -> rows(list).size() == 2 && live.pd == null);
		list.performItemClick(null, 1, 0);
		// Any row picture's message also clears pd, so the wait is for the refusal itself.
		Waits.until(() -> ShadowToast.showedToast("直播目前不可用，请稍后再试"));
		// pd must still end up null after the refusal.
		Waits.until(() -> live.pd == null);
	}
}
