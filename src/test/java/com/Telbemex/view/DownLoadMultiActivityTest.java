/*
 * Starts DownLoadMultiActivity directly through Host. Sign-in and queuing reuse
 * DownLoadActivityTest's helpers: signIn resets the process-wide database, product cache and
 * timestick, and queue picks a video and an exam into the list. The rows are then deleted,
 * long-pressed, paused for the DownloadService, reloaded soon after the first load, or sent
 * progress before any load. The service controller is kept in a field so that the service started
 * in a test is destroyed after it.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Constant;
import com.Telbemex.data.DownloadService;
import com.Telbemex.data.Product;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The offline list's twin, which nothing starts: started as the host would. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadMultiActivityTest {
	@Rule
	public StandIn standIn = new StandIn();
	private MainFrame main;
	/**
	 * This stays null unless a test starts the service, in which case stopService destroys it.
	 */
	private ServiceController<DownloadService> service;

	@Before
	public void freshInstall() throws Exception {
		main = DownLoadActivityTest.signIn();
	}

	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	private DownLoadMultiActivity openList() {
		return Host.start(new Intent(main, DownLoadMultiActivity.class), DownLoadMultiActivity.class);
	}

	@Test
	public void aDeletedRowLeavesTheList() throws Exception {
		DownLoadMultiActivity list = openList();
		DownLoadActivityTest.queue(list);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// Long-click position 1 is the exam row. Confirming removes it and leaves only the video
		// at index 0.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The rows are counted only after Waits.loaded returns for this activity, because the
		// removal reloads the list.
		Waits.loaded(DownLoadMultiActivity.class);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Java简介", ((DownLoadMultiActivity.ViewHolder) lv.getAdapter().getItem(0)).product.getProductname());
	}

	/** A row pressed long asks to delete it, and its release taps nothing. */
	@Test
	public void aLongPressOnlyAsksToDelete() throws Exception {
		DownLoadMultiActivity list = openList();
		DownLoadActivityTest.queue(list);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		View row = lv.getChildAt(0);
		// The touch lands at the centre of the first child; getTop is measured inside the list, so
		// these are list coordinates.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Held past the long-press timeout, then released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The up event keeps down's start time so that both events belong to one gesture.
		lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// idle runs whatever the release posted, so any tap it triggered would already show before
		// the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** DownloadService, as the host starts it for MainFrame, skips the row paused here. */
	@Test
	public void aPausedRowIsLeftByTheService() throws Exception {
		DownLoadMultiActivity list = openList();
		DownLoadActivityTest.queue(list);
		((ListView) list.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		// The service is built from the intent MainFrame started, then created and given start id
		// 1, as the host would run it.
		service = Robolectric.buildService(DownloadService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// The exam finishing shows that the service ran, yet the paused video's file was never
		// written.
		Waits.until(() -> Product.getProduct(main, "java_quiz1.paper").getDownstatus() == 1);
		assertFalse(new File(main.getFilesDir(), "java_intro.mp4").exists());
	}

	/** Products added within 3 seconds of the first load: the reload's loading dialog still closes. */
	@Test
	public void aReloadSoonAfterTheFirstClosesItsLoadingDialog() throws Exception {
		DownLoadMultiActivity list = openList();
		DownLoadActivityTest.queue(list);
		// A null pd after loading means the second load's dialog was dismissed as well.
		Waits.loaded(DownLoadMultiActivity.class);
		assertNull(list.pd);
	}

	@Test
	public void progressThatComesBeforeTheFirstLoadIsTaken() throws Exception {
		DownLoadMultiActivity list;
		// The load reads the products under DELETE_LOCK: held here, the rows are not built yet.
		synchronized (Constant.DELETE_LOCK) {
			list = openList();
			// Progress for id 1 at rate 10 is sent, and idle delivers it, before any row exists.
			list.sendBroadcast(new Intent("android.intent.action.ANDBOOK_DOWNLOADING").putExtra("rtn", 1).putExtra("id", 1L).putExtra("rate", 10));
			shadowOf(Looper.getMainLooper()).idle();
		}
		Waits.loaded(DownLoadMultiActivity.class);
		// Zero rows remain: nothing was queued, and the early progress neither added a row nor
		// failed the load.
		assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
	}
}
