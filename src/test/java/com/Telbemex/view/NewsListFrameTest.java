/*
 * Tests news_list_frame added straight into the main screen's content. The first test lists the
 * first page of news and narrows it to notices through NewsMoreMenuActivity's result. It then
 * opens one notice in news_details_activity and checks its title and memo line. The second test
 * calls News.addNews directly to check how HTML content becomes the plain-text introduction.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.News;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsListFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static List<String> titles(ListView rows) {
		List<String> out = new ArrayList<String>();
		for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++)
			out.add(((news_list_frame.ViewHolder) rows.getItemAtPosition(i)).strTitle);
		return out;
	}

	@Test
	public void theFrameListsTheFirstPageFiltersNoticesAndOpensOne() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		news_list_frame frame = new news_list_frame();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frame).commit();
		main.setTabItem(0);
		Waits.until(() -> frame.getView() != null);
		// The pager's part: the frame is the visible tab.
		frame.setUserVisibleHint(true);
		ListView rows = (ListView) frame.getView().findViewById(R.id.my_listview);
		Waits.until(() -> titles(rows).containsAll(Arrays.asList("校园网升级", "理财讲座", "春季运动会", "一班期中考试")));

		frame.getView().findViewById(R.id.btn_rightTop).performClick();
		Intent ask = Host.nextStarted(main);
		NewsMoreMenuActivity menu = Host.start(ask, NewsMoreMenuActivity.class);
		menu.findViewById(R.id.layout_notice).performClick();
		// The result goes to main because the menu was started through the frame's host activity,
		// and Host.nextStarted(main) found it there; the activity then hands it to the fragment.
		shadowOf(main).receiveResult(ask, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		Waits.until(() -> titles(rows).contains("一班期中考试") && !titles(rows).contains("春季运动会"));
		// Adding 1 to the title's index assumes the data rows start one position into the list.
		rows.performItemClick(null, 1 + titles(rows).indexOf("一班期中考试"), 0);
		news_details_activity details = Host.follow(main, news_details_activity.class);
		assertEquals("一班期中考试", ((TextView) details.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("通知,发布时间:2024-03-04 09:00:00", ((TextView) details.findViewById(R.id.textMemo)).getText().toString());
	}

	@Test
	public void paragraphsInsideADivComeIntoTheIntroductionOnce() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		JSONObject item = new JSONObject().put("type", "通知").put("date", "2024-04-01 08:00:00")
				.put("content", "<h2>运动会报名</h2><div><p>周一报名。</p><p>周五比赛。</p></div>");
		String introduce = null;
		// addNews returns the parsed items; the test finds its own item by an id equal to the date
		// it was given.
		for (News n : News.addNews(main, new JSONArray().put(item))) {
			if (n.getId().equals("2024-04-01 08:00:00"))
				introduce = n.getIntroduce();
		}
		// The h2 heading is left out and the two paragraphs inside the div are joined with no
		// separator, each exactly once.
		assertEquals("周一报名。周五比赛。", introduce);
	}
}
