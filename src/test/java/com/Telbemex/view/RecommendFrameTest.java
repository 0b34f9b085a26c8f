/*
 * Tests the home tab, recommend_frame, against the StandIn server. It reads the summary boxes,
 * follows the banner slides, dots, notices and shortcuts to the pages they start, and checks the
 * pop-ups that depend on server checks: forced sign-out, update offer and login notice. Intents
 * the app starts are taken one at a time through Host.nextStarted or ShadowActivity, so the tests
 * drain earlier ones before asserting. Static Config fields are shared across tests in one JVM, so
 * the tests that change them reset or restore them.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;
import com.Telbemex.data.IO;
import com.Telbemex.data.WebUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static String text(View home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** The home tab's view. */
	private static View home(MainFrame main) {
		// Scans every fragment of the main frame; the last recommend_frame's view is kept, and
		// null is returned if there is none.
		View home = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			home = f instanceof recommend_frame ? f.getView() : home;
		}
		return home;
	}

	/** The web page the app opened last. */
	private static String page(MainFrame main) throws Exception {
		// The next started intent must be for webview_activity, and its data is the page URL.
		Intent next = Host.nextStarted(main);
		assertEquals(webview_activity.class.getName(), next.getComponent().getClassName());
		return next.getData().toString();
	}

	@Test
	public void theHomeTabShowsTheServersIndexAndLeadsToItsPages() throws Exception {
		// A new process: no study records loaded yet.
		Config.studys = null;
		MainFrame main = Host.startAs("student1", "stu123");
		View home = home(main);
		View tab = home;
		// The boxes fill after server calls; once t_mylesson has text, the others are read
		// directly.
		Waits.until(() -> text(tab, R.id.t_mylesson).length() > 0);
		assertEquals("今日学习提醒", text(home, R.id.t_news1));
		assertEquals("直播课安排", text(home, R.id.t_news3));
		assertEquals("Java简介", text(home, R.id.t_recent));
		assertEquals("已收藏1个", text(home, R.id.t_favorite));
		assertEquals("未完成作业3个", text(home, R.id.t_mywork));
		assertEquals("已读课件1/5", text(home, R.id.t_mylesson));

		ImageView banner = (ImageView) home.findViewById(R.id.viewpager);
		// The slide's picture has come from the server in place of the bundled one.
		Waits.until(() -> shadowOf(banner.getDrawable()).getCreatedFromResId() != R.drawable.banner);
		assertEquals(48, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		// The banner's tag holds the link of the slide it shows.
		assertEquals(standIn.base() + "/data/1/res/python_page/python_page.html", banner.getTag());
		// Three seconds move the slideshow on from python_page.html to the next slide,
		// reading_notes.html.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		banner.performClick();
		assertEquals(standIn.base() + "/data/1/convert/reading_notes.html", page(main));
		// One dot a slide, each turning to its slide.
		int[] dots = { R.id.page0, R.id.page1, R.id.page2, R.id.page3 };
		String[] slides = { "/data/1/present/term.html", "/data/1/res/python_page/python_page.html", "/data/1/convert/reading_notes.html" };
		// There are three slides, so the fourth dot is hidden.
		assertEquals(View.GONE, home.findViewById(dots[3]).getVisibility());
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, home.findViewById(dots[i]).getVisibility());
			home.findViewById(dots[i]).performClick();
			banner.performClick();
			assertEquals(standIn.base() + slides[i], page(main));
		}
		home.findViewById(R.id.t_news1).performClick();
		String notice = page(main);
		// The notice opens in mini form with id 14 in app 1.
		assertEquals(standIn.base() + "/m/mn.jsp?id=14&appid=1&mini=1", notice);
		assertTrue(WebUtils.getWebContent(notice).contains("今天请完成Java入门第一章。"));
		home.findViewById(R.id.l_recommend).performClick();
		// l_recommend opens the notice list, which links to notice 14.
		assertTrue(WebUtils.getWebContent(page(main)).contains("<a href=\"mn.jsp?id=14&amp;appid=1\">今日学习提醒</a>"));

		ViewPager pager = (ViewPager) main.findViewById(R.id.tabpager);
		int[] shortcuts = { R.id.image_lesson_layout, R.id.image_homework_layout, R.id.image_live_layout };
		for (int i = 0; i < 3; i++) {
			home.findViewById(shortcuts[i]).performClick();
			// Each shortcut moves the main pager to tab i + 1, so lessons, homework and live are
			// tabs 1 to 3.
			assertEquals(i + 1, pager.getCurrentItem());
		}
		home.findViewById(R.id.image_offline_layout).performClick();
		assertEquals(DownLoadActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void theRecentBoxOfAStudentWhoOpenedNothingLeadsToTheRecentList() throws Exception {
		MainFrame main = Host.startAs("student3", "stu789");
		View home = Lists.tab(main, 0, recommend_frame.class);
		// student3 has opened nothing, so the recent box shows 未访问过文件.
		Waits.until(() -> text(home, R.id.t_recent).equals("未访问过文件"));
		// The login notice opens first, its check running beside the recent box.
		Waits.until(() -> shadowOf(main).getNextStartedActivity() != null);
		home.findViewById(R.id.l_recent).performClick();
		assertEquals(recent_product_list_activity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
	}

	/** Lets the app's worker threads finish what they started. */
	private static void settle() throws Exception {
		// Polls the wall clock until 1.5 s have passed.
		long end = System.currentTimeMillis() + 1500;
		Waits.until(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void aSignInFromAnotherDeviceOpensTheSignOutFromTheHomeTab() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		settle();
		while (shadowOf(main).getNextStartedActivity() != null);
		List<NameValuePair> other = new ArrayList<NameValuePair>();
		other.add(new BasicNameValuePair("userid", "student2"));
		// The second login uses the same password hash with a different cpu hash, and the server
		// answers rtn 1.
		other.add(new BasicNameValuePair("password", IO.md5("stu456")));
		other.add(new BasicNameValuePair("cpu", IO.md5("another device")));
		assertEquals(1, WebUtils.PostJsonFromUrl(standIn.base() + "/servlet/LoginMobileMD5", other).getInt("rtn"));
		// The home tab checks the sign-in each time it is built.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// checkAppLogin is called directly to repeat the check without rebuilding the tab.
			if (f instanceof recommend_frame) ((recommend_frame) f).checkAppLogin();
		}
		assertEquals(login_forceout_open.class.getName(), Host.nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void anUpdateIsOfferedOnlyForANewerVersion() throws Exception {
		// Config.version is static, so it is saved here and restored in finally whatever happens.
		String version = Config.version;
		// 1.4.0 counts as older than the server's version, so the update choice opens.
		Config.version = "1.4.0";
		try {
			MainFrame main = Host.startAs("student1", "stu123");
			settle();
			Intent ask = shadowOf(main).getNextStartedActivity();
			version_select_open dialog = Host.start(ask, version_select_open.class);
			// Accepting sends the dialog's result back to main, which starts a view intent for the
			// store page.
			dialog.findViewById(R.id.btnServer).performClick();
			shadowOf(main).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			Intent store = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.Telbemex"), store.getData());
			while (shadowOf(main).getNextStartedActivity() != null);
		} finally {
			Config.version = version;
		}
		// With the app's own version, no activity is started after settling.
		MainFrame main = Host.startAs("student1", "stu123");
		settle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aStudentWithoutHomeworkHasNoneToDoAndTheLoginNoticeIsMarkedReadShownAndOpensItsPage() throws Exception {
		MainFrame main = Host.startAs("student3", "stu789");
		View home = home(main);
		Waits.until(() -> text(home, R.id.t_mywork).length() > 0);
		assertEquals("未完成作业0个", text(home, R.id.t_mywork));
		Intent ask = Host.nextStarted(main);
		assertEquals(notice_select_open.class.getName(), ask.getComponent().getClassName());
		List<NameValuePair> check = new ArrayList<NameValuePair>();
		check.add(new BasicNameValuePair("appid", "1"));
		check.add(new BasicNameValuePair("userid", "student3"));
		// Once the notice dialog has been started, checkLogin no longer returns a noticekey for
		// student3.
		assertFalse(WebUtils.PostJsonFromUrl(standIn.base() + "/servlet/checkLogin", check).has("noticekey"));

		notice_select_open dialog = Host.start(ask, notice_select_open.class);
		dialog.findViewById(R.id.btnServer).performClick();
		shadowOf(main).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Accepting the notice opens its page, notice 21.
		String notice = page(main);
		assertEquals(standIn.base() + "/m/mn.jsp?id=21&appid=1&mini=1", notice);
		assertTrue(WebUtils.getWebContent(notice).contains("本周六凌晨系统维护两小时。"));
	}
}
