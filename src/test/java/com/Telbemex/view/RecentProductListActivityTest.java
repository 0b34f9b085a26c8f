/*
 * Tests the recent-items list, recent_product_list_activity, which is reached from the settings
 * tab's btnRecent. The first test checks which viewer each of student2's three rows opens,
 * depending on the item's type and on whether a local copy is kept. The second test checks the
 * "how far" line of each row, including a video position stored through ViewerPreferences.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.video.VideoPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentProductListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void opensRemoteItemsByTypeAndLocalOnesFromTheirFile() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		// A kept local copy of java_notes.pdf makes its row open from the file instead of the
		// server.
		CacheProduct notes = Lists.keepLocally(main, "java_notes.pdf");
		Lists.tab(main, 4, config_main_frame.class).findViewById(R.id.btnRecent).performClick();
		recent_product_list_activity list = Host.follow(main, recent_product_list_activity.class);
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		// student2 has three recent items, and the rows fill asynchronously.
		Waits.until(() -> Lists.rows(rows) == 3);

		Intent text = Lists.tap(list, rows, 0);
		assertEquals(TurnBook.class.getName(), text.getComponent().getClassName());
		assertEquals(standIn.base() + "/data/1/res/reading1.txt", text.getDataString());
		Intent local = Lists.tap(list, rows, 1);
		assertEquals(FlipBook.class.getName(), local.getComponent().getClassName());
		assertEquals("file://" + notes.getLocalPath(), local.getDataString());
		assertEquals("pdf/*", local.getType());
		Intent video = Lists.tap(list, rows, 2);
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(standIn.base() + "/data/1/res/java_intro.mp4", video.getDataString());
	}

	@Test
	public void eachRowTellsHowFarItWasRead() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		// 95999 ms is stored for the video; the row shows whole seconds, 95999 / 1000 = 95.
		new ViewerPreferences(main).addRecent("java_intro.mp4", 95999);
		Lists.tab(main, 4, config_main_frame.class).findViewById(R.id.btnRecent).performClick();
		recent_product_list_activity list = Host.follow(main, recent_product_list_activity.class);
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(rows) == 3);
		// Adapter positions include header views, so the data rows start after them.
		int first = rows.getHeaderViewsCount();
		assertEquals("最近到0页", text(rows.getAdapter().getView(first, null, rows), R.id.info));
		assertEquals("最近到95秒", text(rows.getAdapter().getView(first + 2, null, rows), R.id.info));
	}
}
