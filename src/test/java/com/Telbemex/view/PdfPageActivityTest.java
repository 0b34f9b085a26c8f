package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.C;
import com.Telbemex.data.User;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PdfPageActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** The first favourite's screen, opened from the home tab's favourites. */
	private static Intent firstFavourite(MainFrame main) throws Exception {
		Lists.tab(main, 0, recommend_frame.class).findViewById(R.id.l_favorite).performClick();
		favorite_product_list_activity list = Host.follow(main, favorite_product_list_activity.class);
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(rows) > 0);
		return Lists.tap(list, rows, 0);
	}

	@Test
	public void playsTheRecordingOfALocalCopyAndTurnsThePagesAtTheirSeconds() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		ActivityController<pdf_page_activity> opened = Robolectric.buildActivity(pdf_page_activity.class, firstFavourite(main)).setup();
		pdf_page_activity doc = opened.get();
		download_select_open choice = Host.start(Host.nextStarted(doc), download_select_open.class);
		File copy = new File(C.getProductFile(doc, "java_notes.mp3"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + copy), new ShadowMediaPlayer.MediaInfo(10000, 0));
		choice.findViewById(R.id.btnLocal).performClick();
		shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivityForResult().intent, shadowOf(choice).getResultCode(),
				shadowOf(choice).getResultIntent());
		TextView teacher = (TextView) doc.findViewById(R.id.tv_teacher);
		Waits.until(() -> teacher.getText().toString().equals("正播1页"));
		assertTrue(copy.isFile());

		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		ViewPager pages = (ViewPager) doc.findViewById(R.id.tabpager);
		assertEquals("正播2页", teacher.getText().toString());
		assertEquals(1, pages.getCurrentItem());
		Waits.until(() -> ((ImageView) pages.findViewWithTag(1).findViewById(R.id.imageView1)).getDrawable() != null);
		assertEquals("当前2/3", ((TextView) doc.findViewById(R.id.tv_head)).getText().toString());
		doc.findViewById(R.id.btn_rightBottom).performClick();
		assertEquals(2, pages.getCurrentItem());

		doc.findViewById(R.id.btn_leftTop).performClick();
		assertTrue(doc.isFinishing());
		opened.pause().stop().destroy();
		Waits.until(() -> User.getUserProductUrl(main, "java_notes.pdf", "1", "student1").has("pos"));
	}

	@Test
	public void showsADocumentTheServerGivesAsHtml() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		pdf_page_activity doc = Host.start(firstFavourite(main), pdf_page_activity.class);
		Waits.until(() -> doc.findViewById(R.id.webView1) != null);
		assertEquals(standIn.base() + "/data/1/convert/reading_notes.html",
				shadowOf((WebView) doc.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertEquals("阅读讲义", ((TextView) doc.findViewById(R.id.tv_head)).getText().toString());
	}
}
