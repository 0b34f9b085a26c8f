/*
 * Tests news_list_activity. The first test resolves the screen from the NEWS action and waits for
 * four known titles. It then starts NewsMoreMenuActivity by hand and feeds its result back to keep
 * one news type. Finally it taps the remaining row and checks the address news_webview_activity
 * loads. The second test shows that back finishes the list.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static List<String> titles(ListView rows) {
		List<String> out = new ArrayList<String>();
		for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++)
			out.add(((news_list_activity.ViewHolder) rows.getItemAtPosition(i)).strTitle);
		return out;
	}

	@Test
	public void theNewsActionListsTheNewsFiltersByTypeAndOpensAPage() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		PackageManager pm = main.getPackageManager();
		Intent answer = new Intent("android.intent.action.ANSWER");
		// The ANSWER action is also checked to resolve to answer_list_activity.
		assertEquals(answer_list_activity.class.getName(), pm.resolveActivity(answer, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		Intent news = new Intent("android.intent.action.NEWS");
		// The class name comes from what NEWS resolves to, so Host.start only succeeds if the
		// manifest binds that action to news_list_activity.
		news.setClassName(main, pm.resolveActivity(news, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		news_list_activity list = Host.start(news, news_list_activity.class);
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		// containsAll lets the list hold other titles in any order.
		Waits.until(() -> titles(rows).containsAll(Arrays.asList("校园网升级", "理财讲座", "春季运动会", "一班期中考试")));

		// Both loads of the start end before the menu is used.
		Waits.loaded(news_list_activity.class);
		list.findViewById(R.id.btn_rightTop).performClick();
		Intent ask = Host.nextStarted(list);
		NewsMoreMenuActivity menu = Host.start(ask, NewsMoreMenuActivity.class);
		menu.findViewById(R.id.layout_ty).performClick();
		// The menu's result is handed back through receiveResult, and the list must then keep only
		// 春季运动会.
		shadowOf(list).receiveResult(ask, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		Waits.until(() -> titles(rows).equals(Arrays.asList("春季运动会")));
		rows.performItemClick(null, 1, 0);
		news_webview_activity page = Host.follow(list, news_webview_activity.class);
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The page address is built from standIn.base() plus the mn.jsp path and its query.
		assertEquals(standIn.base() + "/m/mn.jsp?id=103&appid=1&mini=1", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void backLeavesTheNewsList() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		news_list_activity list = Host.start(new Intent(main, news_list_activity.class), news_list_activity.class);
		Waits.loaded(news_list_activity.class);
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
	}
}
