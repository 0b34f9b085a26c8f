/*
 * Runs AndbookPlugin actions through the PluginHost test host against a logged-in MainFrame and
 * checks each CallbackContext message against the app's state. The first test runs
 * PluginHost.example, reads the database id the favourite action used, then starts the
 * DownloadService from the intent MainFrame sent and polls is_download until the file has arrived.
 * Both tests first clear DBAdapter's private static dba by reflection and drop
 * CacheProduct.mCacheProducts, so the database and the product cache are opened again on this
 * test's files.
 */
package com.Telbemex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.DBAdapter;
import com.Telbemex.data.DownloadService;
import com.Telbemex.data.Product;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stub.cordova.PluginHost;

@RunWith(RobolectricTestRunner.class)
public class AndbookPluginTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theExampleHostRunsEachActionThroughTheApp() throws Exception {
		// Process-wide: the database opened on an earlier test's files.
		Field db = DBAdapter.class.getDeclaredField("dba");
		db.setAccessible(true);
		db.set(null, null);
		CacheProduct.mCacheProducts = null;
		MainFrame main = Host.startAs("student1", "stu123");
		CacheProduct intro = CacheProduct.getCacheProduct(main, "java_intro.mp4");
		CacheProduct notes = CacheProduct.getCacheProduct(main, "java_notes.pdf");
		// example returns each action's CallbackContext keyed by its action name; is_download is
		// still 0 here because the service has not run yet.
		Map<String, CallbackContext> got = PluginHost.example(main, intro, notes);
		assertEquals("hello Telbemex from android device", got.get("hello").getMessage());
		assertEquals("Java简介", ShadowToast.getTextOfLatestToast());
		assertEquals("download Java简介 add successfully", got.get("visit").getMessage());
		// The favourite reply carries the product's database id, read back here with
		// Product.getProduct.
		long rowid = Product.getProduct(main, "java_intro.mp4").getId();
		assertEquals("add " + rowid + " favorite successfully", got.get("favorite").getMessage());
		assertEquals(1, got.get("is_favorite").getMessage());
		assertEquals(0, got.get("is_download").getMessage());
		assertEquals("download Java讲义 add successfully", got.get("download").getMessage());
		Intent play = Host.nextStarted(main);
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(intro.getNetUrl(), play.getDataString());
		assertTrue(got.get("playvideo").isSuccess());

		// The download is queued on the plug-in's thread; then the service, as the host starts it
		// for MainFrame, fetches it.
		Waits.loaded(AndbookPlugin.class);
		PluginHost host = new PluginHost(main, "AndbookPlugin");
		// startCommand(0, 1) delivers the captured intent with flags 0 and start id 1.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		try {
			Waits.until(() -> Integer.valueOf(1).equals(host.exec("is_download", notes.getNetUrl()).getMessage()));
			// For this product the checknum equals the downloaded file's length in bytes, so a
			// complete fetch is checked by size.
			assertEquals(notes.getChecknum(), new File(main.getFilesDir(), "java_notes.pdf").length());
			assertEquals(" error parameters ", host.exec("favorite", rowid, 2).getMessage());
		} finally {
			// Each download thread is joined for up to 10 seconds, so none is still running when
			// the next test resets the database.
			service.destroy();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().endsWith("DownloadService$DownThread"))
					t.join(10000);
		}
	}

	/** A page records a visit to a product that the cached catalogue does not list (its size is unknown). */
	@Test
	public void aVisitToAProductTheCatalogueLacksIsRecorded() throws Exception {
		Field db = DBAdapter.class.getDeclaredField("dba");
		db.setAccessible(true);
		db.set(null, null);
		CacheProduct.mCacheProducts = null;
		MainFrame main = Host.startAs("student1", "stu123");
		// The URL keeps java_intro.mp4's server path but names java_extra.mp4, which the cached
		// catalogue does not list.
		String url = CacheProduct.getCacheProduct(main, "java_intro.mp4").getNetUrl().replace("java_intro.mp4", "java_extra.mp4");
		CallbackContext got = new PluginHost(main, "AndbookPlugin").exec("visit", url, "编程基础", "Java入门", "mp4", "Java补充", "");
		assertEquals("download Java补充 add successfully", got.getMessage());
	}
}
