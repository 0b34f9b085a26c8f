/*
 * Tests config_main_frame, the settings tab of MainFrame, and the screens it leads to: the list
 * screens, lesson refresh, logout, a teacher's picture notices as a student receives them, and
 * roll calls with their manager. Each test signs in through Host.startAs and reaches the tab with
 * tab(). freshProcess first clears Config.forms and the recorded toasts, so forms are read again
 * and waitToast only matches the current test's toasts. confirm answers the ExitForBack question
 * an activity raises, and notices reads a user's notices straight from the server.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.SplashActivity;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;
import com.Telbemex.data.IO;
import com.Telbemex.data.News;
import com.Telbemex.data.WebUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigMainFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void freshProcess() {
		// The forms are read once a process; each test here is a new start.
		Config.forms = null;
		// waitToast asks whether a toast was ever shown, so toasts left over from an earlier test
		// must go.
		ShadowToast.reset();
	}

	private static View tab(MainFrame main) throws Exception {
		// Tab 4 is the settings tab. Its fragment attaches later, so the fragment list is polled
		// until a config_main_frame with a view shows up.
		main.setTabItem(4);
		// A one-slot array, because the lambda cannot assign a local variable.
		Fragment[] tab = new Fragment[1];
		Waits.until(() -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof config_main_frame && f.getView() != null)
					tab[0] = f;
			return tab[0] != null;
		});
		return tab[0].getView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void waitToast(String text) throws Exception {
		// showedToast matches any toast since the last reset, not only the latest one.
		Waits.until(() -> ShadowToast.showedToast(text));
	}

	/** Confirms the ExitForBack dialog that the activity opened and hands its result back. */
	private static void confirm(Activity from, String title) throws Exception {
		Intent ask = Host.nextStarted(from);
		ExitForBack dialog = Host.start(ask, ExitForBack.class);
		// The title must match, so a wrong question fails here before it is confirmed.
		assertEquals(title, text(dialog.getWindow().getDecorView(), R.id.title));
		dialog.findViewById(R.id.exitBtn0).performClick();
		// Robolectric passes no results by itself, so the yes answer goes back to the asking
		// activity here.
		shadowOf(from).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	@Test
	public void showsTheUserAndVersionAndOpensTheListScreens() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		View tab = tab(main);
		assertEquals("欢迎：student1", text(tab, R.id.btnUserName));
		assertEquals("当前版本:1.4.1", text(tab, R.id.tvVersion));
		// A student sees neither the notice entry nor the roll-call entry.
		assertEquals(View.GONE, tab.findViewById(R.id.btnNoticeWrapper).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.btnCheckinWrapper).getVisibility());
		int[] buttons = { R.id.btnFavorite, R.id.btnRecent, R.id.btnLive, R.id.btnDownload };
		Class<?>[] screens = { favorite_product_list_activity.class, recent_product_list_activity.class,
				paid_list_activity.class, DownLoadActivity.class };
		// buttons and screens pair up by index, so each tap must start the screen at the same
		// position.
		for (int i = 0; i < buttons.length; i++) {
			tab.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), Host.nextStarted(main).getComponent().getClassName());
		}
	}

	@Test
	public void updateLessonsFetchesTheCatalogueAgain() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		String role = IO.get_CACHE_FILENAME(main, "student1_role.js");
		// Emptying the cached role file to {} removes its products, and the refresh must write
		// them back.
		IO.writeOver(main, role, "{}");
		tab(main).findViewById(R.id.btnPay).performClick();
		waitToast("刷新完毕");
		assertTrue(new JSONObject(IO.readFile(role)).getJSONArray("products").length() > 0);
		// After the refresh, Config.products is cleared as well.
		assertNull(Config.products);
	}

	@Test
	public void updateLessonsWithTheServerStoppedClosesItsDialogAndSaysItFailed() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		View tab = tab(main);
		standIn.server.stop();
		tab.findViewById(R.id.btnPay).performClick();
		// Taken right after the tap, this is the progress dialog the update opened; it must be
		// gone once the failure toast appears.
		Dialog pd = ShadowDialog.getLatestDialog();
		waitToast("更新失败");
		assertFalse(pd.isShowing());
	}

	@Test
	public void logoutForgetsTheUserSoTheNextStartSignsIn() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		tab(main).findViewById(R.id.btnLogout).performClick();
		ExitFromSettings exit = Host.follow(main, ExitFromSettings.class);
		ArrayList<View> quit = new ArrayList<View>();
		// Several views may carry the quit text, and the last one found is the one clicked.
		exit.getWindow().getDecorView().findViewsWithText(quit, "退出", View.FIND_VIEWS_WITH_TEXT);
		quit.get(quit.size() - 1).performClick();
		assertTrue(exit.isFinishing() && main.isFinishing());

		// A new splash start goes to login_activity, so the signed-in user was not kept.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(login_activity.class.getName(), Host.nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void aTeacherSendsANoticeWithAPictureToAClassThatSeesItButNotAnEmptyOne() throws Exception {
		long started = System.currentTimeMillis();
		MainFrame main = Host.startAs("teacher1", "tea123");
		tab(main).findViewById(R.id.btnNotice).performClick();
		contact_grid_activity contacts = Host.follow(main, contact_grid_activity.class);
		AdapterView<?> grid = (AdapterView<?>) contacts.findViewById(R.id.contactList);
		// The grid lists each class followed by its members, six entries in all; position 3 is the
		// second class.
		Waits.until(() -> grid.getCount() == 6);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < 6; i++)
			names.add(((contact_grid_activity.ViewHolder) grid.getItemAtPosition(i)).strTitle);
		assertEquals(Arrays.asList("一班", "张小明", "李老师", "二班", "李老师", "王小红"), names);
		grid.performItemClick(null, 3, 0);

		send_notice_activity send = Host.follow(contacts, send_notice_activity.class);
		AdapterView<?> sent = (AdapterView<?>) send.findViewById(R.id.listview);
		// Rows are counted only after the sent list has loaded and the progress dialog, pd, is
		// cleared.
		Waits.until(() -> sent.getCount() > 0 && send.pd == null);
		int before = sent.getCount();
		send.findViewById(R.id.btnSend).performClick();
		// Sending with no text fails with the send-error toast and adds no row.
		waitToast("发送信息错误");

		send.findViewById(R.id.btnSelect).performClick();
		Intent pick = Host.nextStarted(send);
		// Choosing a picture starts an ACTION_PICK intent, which the test answers with a content
		// URI of its own.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = new File(send.getCacheDir(), "pick.png");
		// An 8 by 6 PNG is written to the cache. A RoboCursor with one _data row is set for the
		// URI, so a query on it returns that file's path.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri uri = Uri.parse("content://gallery/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList("_data"));
		cursor.setResults(new Object[][] { { png.getPath() } });
		shadowOf(send.getContentResolver()).setCursor(uri, cursor);
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		((EditText) send.findViewById(R.id.editNotice)).append("明天停课，在家复习。");
		// A notice's id is its send time to the second; the stand-in dated its undated one at start.
		Waits.until(() -> System.currentTimeMillis() / 1000 > started / 1000);
		send.findViewById(R.id.btnSend).performClick();
		waitToast("发送信息成功");
		// The one successful send adds exactly one row to the sent list.
		assertEquals(before + 1, sent.getCount());

		// Only the chosen class gets the notice: student1 sees none of it, while student2 gets the
		// text and the picture under images/notice.
		assertFalse(notices("student1").contains("明天停课"));
		String html = notices("student2");
		assertTrue(html, html.contains("<img src='images/notice/p13.png'/>") && html.contains("明天停课，在家复习。"));

		// A student of that class, told of new messages, pulls the list and opens the notice.
		MainFrame student = Host.startAs("student2", "stu456");
		news_list_activity list = Host.start(new Intent("android.intent.action.NEWS").setClassName(student, news_list_activity.class.getName()),
				news_list_activity.class);
		Waits.loaded(news_list_activity.class);
		MyListView rows = (MyListView) list.findViewById(R.id.my_listview);
		// A press, a 2000-pixel drag down and a release make a pull-down on the list, which
		// fetches the new notice.
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 2000, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 2000, 0));
		int[] row = { 0 };
		Waits.until(() -> {
			// Row 0 and the footer rows are skipped, and the last row whose text holds the notice
			// is remembered; 0 means not found yet.
			for (int i = 1; i < rows.getCount() - rows.getFooterViewsCount(); i++)
				row[0] = ((news_list_activity.ViewHolder) rows.getItemAtPosition(i)).strInfo.contains("明天停课") ? i : row[0];
			return row[0] > 0;
		});
		rows.performItemClick(null, row[0], 0);
		ImageView picture = (ImageView) Host.follow(list, news_details_activity.class).findViewById(R.id.imageNews);
		Waits.until(() -> picture.getDrawable() != null);
		// The details picture is 8 pixels wide, the width of the PNG the teacher picked.
		assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aPictureTheServerRejectsEndsTheSendWithAnError() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		// The ids extra is a JSON array of user ids, so the notice screen opens without the
		// contact grid.
		send_notice_activity send = Host.start(new Intent(main, send_notice_activity.class).putExtra("ids", "[\"student2\"]"),
				send_notice_activity.class);
		Waits.until(() -> send.pd == null);
		send.findViewById(R.id.btnSelect).performClick();
		Intent pick = Host.nextStarted(send);
		// A text file is offered as the picture, and the server refuses it.
		File notAPicture = new File(send.getCacheDir(), "pick.txt");
		IO.writeOver(send, notAPicture.getPath(), "text");
		Uri uri = Uri.parse("content://gallery/images/8");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList("_data"));
		cursor.setResults(new Object[][] { { notAPicture.getPath() } });
		shadowOf(send.getContentResolver()).setCursor(uri, cursor);
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		((EditText) send.findViewById(R.id.editNotice)).append("明天停课");
		send.findViewById(R.id.btnSend).performClick();
		waitToast("发送信息错误");
		// After the failure the progress dialog is cleared as well.
		assertNull(send.pd);
	}

	@Test
	public void aRowWithoutAPictureDoesNotKeepTheRecycledRowsPicture() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		// A cached notice with an image URL is added, so the sent list ends in a row that has a
		// picture.
		News.getCacheNews(main);
		News.addNews(main, new JSONArray().put(new JSONObject().put("type", "通知").put("date", "2024-04-02 08:00:00")
				.put("content", "<img src='" + standIn.base() + "/data/1/convert/java_notes/1.png'/><h2>课件</h2>")));
		send_notice_activity send = Host.start(new Intent(main, send_notice_activity.class).putExtra("ids", "[\"student2\"]"),
				send_notice_activity.class);
		ListView rows = (ListView) send.findViewById(R.id.listview);
		Waits.until(() -> send.pd == null);
		int last = rows.getCount() - 1;
		// Row views are built by calling the adapter directly, and the last row's holder gets its
		// picture once the image loads.
		View row = rows.getAdapter().getView(last, null, rows);
		Waits.until(() -> ((send_notice_activity.ViewHolder) rows.getItemAtPosition(last)).picture != null);
		// The last row's view is handed back as the recycled view for row 0, which has no picture.
		// Its ImageView must end with a BitmapDrawable holding no bitmap rather than the old
		// picture.
		rows.getAdapter().getView(0, rows.getAdapter().getView(last, row, rows), rows);
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap());
	}

	/** The contents of the stand-in's notices for that user after the dated seeded ones. */
	private String notices(String userid) throws Exception {
		ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("userid", userid));
		p.add(new BasicNameValuePair("appid", "1"));
		// Only notices later than this date are requested.
		p.add(new BasicNameValuePair("lastNoticeid", "2024-03-05 09:00:00"));
		// The reply is an array whose first object holds the notice array. Each content is
		// HTML-encoded and is decoded before joining.
		JSONArray got = WebUtils.PostJsonArrayFromUrl(standIn.base() + "/servlet/ajGetNotice", p).getJSONObject(0)
				.getJSONArray("notice");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < got.length(); i++) {
			sb.append(WebUtils.htmlDecode(got.getJSONObject(i).getString("content")));
		}
		return sb.toString();
	}

	@Test
	public void aTeacherTakesARollCallAndDeletesItInTheManager() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		tab(main).findViewById(R.id.btnCheckin).performClick();
		class_list_activity classes = Host.follow(main, class_list_activity.class);
		AdapterView<?> list = (AdapterView<?>) classes.findViewById(R.id.classList);
		// There are two classes, and position 1 opens the second class's roll.
		Waits.until(() -> list.getCount() == 2);
		list.performItemClick(null, 1, 0);

		checkin_list_activity roll = Host.follow(classes, checkin_list_activity.class);
		AdapterView<?> members = (AdapterView<?>) roll.findViewById(R.id.gridview01);
		Waits.until(() -> members.getCount() == 2);
		// The three taps on the two members leave one signed in and one not, as the summary line
		// states.
		members.performItemClick(null, 1, 0);
		members.performItemClick(null, 0, 0);
		members.performItemClick(null, 0, 0);
		String sum = "本班2人;签到1人;未签1人;";
		assertEquals(sum, text(roll.getWindow().getDecorView(), R.id.tv_checkin));
		roll.findViewById(R.id.btnCheckinOk).performClick();
		// The confirm question is the summary followed by a request to confirm.
		confirm(roll, sum + "确认提交吗？");
		waitToast("保存签到记录成功");
		// After saving, the OK button is disabled, so this screen cannot send the same roll twice.
		assertFalse(roll.findViewById(R.id.btnCheckinOk).isEnabled());

		roll.findViewById(R.id.btn_rightTop).performClick();
		checkin_manage_activity manage = Host.follow(roll, checkin_manage_activity.class);
		AdapterView<?> checks = (AdapterView<?>) manage.findViewById(R.id.list);
		Waits.until(() -> checks.getCount() == 1);
		// Each manager row is the JSON record itself, holding the class name and the summary as
		// memo.
		JSONObject check = (JSONObject) checks.getItemAtPosition(0);
		assertEquals("二班", check.getString("classname"));
		assertEquals(sum, check.getString("memo"));
		// Tapping the row selects it. The delete question counts one selected record, and after
		// deleting, the list is empty and a no-records toast shows.
		checks.performItemClick(null, 0, 0);
		manage.findViewById(R.id.btn_rightTop).performClick();
		confirm(manage, "删除选中的1条签到记录吗？");
		waitToast("没有签到记录");
		assertEquals(0, checks.getCount());
	}
}
