/*
 * Tests live_shelf_frame, which pages between an all-rooms list and a my-rooms list in a
 * ViewPager, by hosting it in a bare FragmentActivity. The helpers titles and host are shared with
 * LiveListFrameTest; page finds a page by class among the shelf's child fragments. The all-rooms
 * page must show first with its label white, and tapping the my-rooms tab must switch the pager
 * and the white label and list the same three rooms.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveShelfFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** The titles a room list shows. */
	static List<String> titles(Fragment f) throws Exception {
		// Returns an empty list while the fragment or its view is missing, so it can be polled
		// before the page exists.
		List<String> out = new ArrayList<String>();
		ListView list = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.my_listview);
		// Reading starts at position 1, one position past the list's start, and stops before the
		// footer views.
		for (int i = 1; list != null && i < list.getCount() - list.getFooterViewsCount(); i++) {
			Object row = list.getItemAtPosition(i);
			// strTitle is read by reflection, so any row holder with a public strTitle field
			// works, whatever its class.
			out.add((String) row.getClass().getField("strTitle").get(row));
		}
		return out;
	}

	/** A fragment that no screen hosts, added to the support library's own activity. */
	static <T extends Fragment> T host(T f) {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Running the pending transaction at once means the fragment already has its view when
		// host returns.
		a.getSupportFragmentManager().executePendingTransactions();
		return f;
	}

	/**
	 * Returns null until the pager has created that page; titles turns that into an empty list.
	 */
	static Fragment page(live_shelf_frame shelf, Class<?> type) {
		for (Fragment f : shelf.getChildFragmentManager().getFragments())
			if (type.isInstance(f))
				return f;
		return null;
	}

	@Test
	public void allRoomsShowFirstAndTheMyTabShowsThePaidOnes() throws Exception {
		Host.startAs("student2", "stu456");
		Config.Live = null;
		live_shelf_frame shelf = host(new live_shelf_frame());
		List<String> rooms = Arrays.asList("Java直播课", "Python回顾", "英语晨读");
		Waits.until(() -> titles(page(shelf, live_all_frame.class)).equals(rooms));
		TextView mine = (TextView) shelf.getView().findViewById(R.id.text_mylives);
		TextView all = (TextView) shelf.getView().findViewById(R.id.text_alllives);
		assertEquals(Color.WHITE, all.getCurrentTextColor());

		shelf.getView().findViewById(R.id.layout_mylives).performClick();
		// After the tap, the pager's current item must be 0, the index of the my-rooms page.
		assertEquals(0, ((ViewPager) shelf.getView().findViewById(R.id.tabpager)).getCurrentItem());
		assertEquals(Color.WHITE, mine.getCurrentTextColor());
		Waits.until(() -> titles(page(shelf, live_my_frame.class)).equals(rooms));
	}

	@Test
	public void aRowDrawnOnANewViewShowsItsRoom() throws Exception {
		Host.startAs("student2", "stu456");
		Config.Live = null;
		live_shelf_frame shelf = host(new live_shelf_frame());
		Waits.until(() -> titles(page(shelf, live_all_frame.class)).size() == 3);
		ListView list = (ListView) page(shelf, live_all_frame.class).getView().findViewById(R.id.my_listview);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Java直播课", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("周三,20点", ((TextView) row.findViewById(R.id.txtIntime)).getText().toString());
	}
}
