package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.DBAdapter;
import com.Telbemex.data.DownloadService;
import com.Telbemex.data.Product;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {
	@Rule
	public StandIn standIn = new StandIn();
	private ServiceController<DownloadService> service;
	private MainFrame main;

	@Before
	public void freshInstall() throws Exception {
		main = signIn();
	}

	/** A fresh install that student1 signs in to. */
	static MainFrame signIn() throws Exception {
		// Process-wide: the database (opened on the first test's files), the lists and the throttle.
		Field db = DBAdapter.class.getDeclaredField("dba");
		db.setAccessible(true);
		db.set(null, null);
		CacheProduct.mCacheProducts = null;
		C.timestick = 0;
		return Host.startAs("student1", "stu123");
	}

	/** Destroying the service ends its download thread. */
	@After
	public void stopService() throws Exception {
		if (service == null) return;
		service.destroy();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("DownloadService$DownThread")) {
				t.join(10000);
				assertFalse(t.isAlive());
			}
	}

	/** The offline list, from the home tab's offline shortcut. */
	private DownLoadActivity openList() throws Exception {
		View home = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			home = f instanceof recommend_frame ? f.getView() : home;
		home.findViewById(R.id.image_offline_layout).performClick();
		return Host.follow(main, DownLoadActivity.class);
	}

	/** DownloadService as the host starts it for MainFrame. */
	private void startService() {
		service = Robolectric.buildService(DownloadService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Follows the picker the caller opened, taps the rows given (1 is the first, under the list's header). */
	static <T extends Activity> T pick(Activity caller, Class<T> type, int... rows) throws Exception {
		T picker = Host.follow(caller, type);
		ListView list = (ListView) picker.findViewById(R.id.my_listview);
		Waits.until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() > rows[rows.length - 1]);
		for (int row : rows)
			list.performItemClick(null, row, 0);
		return picker;
	}

	static void result(Activity caller, Activity picker) throws Exception {
		Waits.until(() -> picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** 添加: 编程基础, Java入门, then Java简介 (a video) and Java第一章测验 (an exam). */
	static void queue(Activity list) throws Exception {
		list.findViewById(R.id.btn_rightTop).performClick();
		result(list, pick(list, filter_supertype_select_activity.class, 1));
		result(list, pick(list, filter_subtype_select_activity.class, 1));
		Activity products = pick(list, filter_product_select_activity.class, 1, 3);
		products.findViewById(R.id.btn_rightTop).performClick();
		result(list, products);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// Laid out, so each row's holder has its views, as when the user sees the rows.
		Waits.until(() -> lv.getChildCount() == 2);
	}

	private static String row(DownLoadActivity list, int i) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.listview);
		Waits.until(() -> lv.getAdapter().getCount() > i);
		View v = lv.getAdapter().getView(i, null, lv);
		return ((TextView) v.findViewById(R.id.title)).getText() + " " + ((TextView) v.findViewById(R.id.txtPercent)).getText();
	}

	/** Until the list's worker threads end, with the main looper left alone: what they posted is still queued. */
	private static void workersDone() throws Exception {
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith(DownLoadActivity.class.getName() + "$")))
			Thread.sleep(20);
	}

	private File file(String name) {
		return new File(main.getFilesDir(), name);
	}

	private boolean done(String name) throws Exception {
		Product p = Product.getProduct(main, name);
		return file(name).isFile() && p != null && p.getDownstatus() == 1;
	}

	@Test
	public void twoProductsQueuedFromThePickersAreDownloadedListedDoneOpenedAndDeleted() throws Exception {
		DownLoadActivity list = openList();
		queue(list);
		assertEquals("Java简介 进行", row(list, 0));
		assertEquals("Java第一章测验 进行", row(list, 1));

		startService();
		Waits.until(() -> done("java_intro.mp4") && done("java_quiz1.paper"));
		assertEquals(1500, file("java_intro.mp4").length());
		// Both finish within a second; the open list shows each done, and so does the list opened again (tab 4).
		Waits.until(() -> row(list, 0).equals("Java简介 完成") && row(list, 1).equals("Java第一章测验 完成"));
		main.setTabItem(4);
		Waits.until(() -> main.findViewById(R.id.btnDownload) != null);
		main.findViewById(R.id.btnDownload).performClick();
		DownLoadActivity again = Host.follow(main, DownLoadActivity.class);
		assertEquals("Java简介 完成", row(again, 0));
		assertEquals("Java第一章测验 完成", row(again, 1));

		ListView lv = (ListView) again.findViewById(R.id.listview);
		lv.performItemClick(null, 0, 0);
		Intent player = Host.nextStarted(again);
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("file://" + file("java_intro.mp4").getPath(), player.getDataString());

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Waits.until(() -> lv.getAdapter().getCount() == 1);
		assertFalse(file("java_quiz1.paper").exists());
	}

	@Test
	public void aPausedRowIsLeftUntilResumed() throws Exception {
		DownLoadActivity list = openList();
		queue(list);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		lv.performItemClick(null, 0, 0);
		assertEquals("Java简介 暂停", row(list, 0));

		startService();
		Waits.until(() -> done("java_quiz1.paper"));
		assertFalse(file("java_intro.mp4").exists());
		lv.performItemClick(null, 0, 0);
		Waits.until(() -> done("java_intro.mp4"));
	}

	/** A stop command ends the download thread; a later start, the service still bound, starts a new one. */
	@Test
	public void aStartAfterAStopDownloadsAgain() throws Exception {
		DownLoadActivity list = openList();
		queue(list);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		lv.performItemClick(null, 0, 0);
		startService();
		Waits.until(() -> done("java_quiz1.paper"));
		main.sendBroadcast(new Intent("android.intent.action.ANDBOOK_NEW_DOWNLOAD").putExtra("cmd", 1));
		Waits.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("DownloadService$DownThread")));
		lv.performItemClick(null, 0, 0);
		Waits.until(() -> done("java_intro.mp4"));
	}

	@Test
	public void aProductPickedAgainWithANewOneStillQueuesTheNewOne() throws Exception {
		DownLoadActivity list = openList();
		list.findViewById(R.id.btn_rightTop).performClick();
		result(list, pick(list, filter_supertype_select_activity.class, 1));
		result(list, pick(list, filter_subtype_select_activity.class, 1));
		Activity products = pick(list, filter_product_select_activity.class, 1);
		products.findViewById(R.id.btn_rightTop).performClick();
		result(list, products);
		assertEquals("Java简介 进行", row(list, 0));

		// Java简介, queued already, comes first in the second pick.
		queue(list);
		assertEquals("Java第一章测验 进行", row(list, 1));
	}

	/** The rows a reload adds change only as the list is told of them, so a layout between finds no row it was not told of. */
	@Test
	public void aReloadWhileTheListIsShownTellsTheListOfTheRowsItAdds() throws Exception {
		DownLoadActivity list = openList();
		queue(list);
		list.findViewById(R.id.btn_rightTop).performClick();
		result(list, pick(list, filter_supertype_select_activity.class, 1));
		result(list, pick(list, filter_subtype_select_activity.class, 1));
		Activity products = pick(list, filter_product_select_activity.class, 2);
		products.findViewById(R.id.btn_rightTop).performClick();
		result(list, products);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		workersDone();
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		Waits.until(() -> lv.getAdapter().getCount() == 3);
	}

	/** A deleted row goes only as the list is told of it, so a layout between finds every row it was told of. */
	@Test
	public void aDeletedRowGoesAsTheListIsToldOfIt() throws Exception {
		DownLoadActivity list = openList();
		queue(list);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog posts the confirmation; it starts the removal under a loading dialog.
		while (list.pd == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		workersDone();
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		Waits.until(() -> lv.getAdapter().getCount() == 1);
		assertEquals("Java简介 进行", row(list, 0));
	}

	@Test
	public void aLockedSubtypeIsRefused() throws Exception {
		DownLoadActivity list = openList();
		list.findViewById(R.id.btn_rightTop).performClick();
		result(list, pick(list, filter_supertype_select_activity.class, 2));
		Activity subtypes = pick(list, filter_subtype_select_activity.class, 2);
		assertEquals("您尚未闯关到课程英语写作,请确认！", ShadowToast.getTextOfLatestToast());
		assertFalse(subtypes.isFinishing());
	}
}
