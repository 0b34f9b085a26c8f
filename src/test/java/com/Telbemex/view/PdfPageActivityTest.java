/*
 * Drives the document screen, pdf_page_activity, from the home tab's favourites through to a
 * recording that turns the pages. Each test signs in through Host, takes the first favourite's
 * intent, and opens the document either through the local-or-server choice dialog or straight from
 * the intent. ShadowMediaPlayer gets a duration for the chosen recording so it can play, and the
 * main looper is idled to advance it. The kept playing position in User's record is then checked,
 * and a reopened document must resume on the same page. A document the server gives as HTML is
 * shown in a WebView.
 */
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
	/**
	 * The tests build server addresses from this rule's base().
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/** The first favourite's screen, opened from the home tab's favourites. */
	private static Intent firstFavourite(MainFrame main) throws Exception {
		// Tab 0 is the home tab, a recommend_frame; clicking its favourites box starts the list
		// activity that the next line takes up.
		Lists.tab(main, 0, recommend_frame.class).findViewById(R.id.l_favorite).performClick();
		favorite_product_list_activity list = Host.follow(main, favorite_product_list_activity.class);
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		// Rows arrive asynchronously, so the tap waits for at least one row; row 0 is then the
		// first favourite.
		Waits.until(() -> Lists.rows(rows) > 0);
		return Lists.tap(list, rows, 0);
	}

	/** Opens the document, answers the local-or-server choice with that button, and waits for the recording's first page. */
	private static ActivityController<pdf_page_activity> open(Intent intent, int button) throws Exception {
		// setup() carries the activity through create, start and resume, and it starts the choice
		// dialog for a result.
		ActivityController<pdf_page_activity> opened = Robolectric.buildActivity(pdf_page_activity.class, intent).setup();
		pdf_page_activity doc = opened.get();
		// The dialog is started by hand from the intent the document started, and the button picks
		// local or server.
		download_select_open choice = Host.start(Host.nextStarted(doc), download_select_open.class);
		choice.findViewById(button).performClick();
		// The dialog's result is handed back with the document's own request intent, as the system
		// would deliver it.
		shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivityForResult().intent, shadowOf(choice).getResultCode(),
				shadowOf(choice).getResultIntent());
		// The teacher line only starts with 正播 once playback has begun, so this wait marks the
		// document as ready.
		Waits.until(() -> teacher(doc).startsWith("正播"));
		return opened;
	}

	/** The page the recording speaks about, once the pages are laid out. */
	private static String teacher(pdf_page_activity doc) {
		TextView teacher = (TextView) doc.findViewById(R.id.tv_teacher);
		// The view is null until the pages are laid out; returning "" lets Waits.until keep
		// polling instead of failing.
		return teacher == null ? "" : teacher.getText().toString();
	}

	/** The stand-in keeps the position in seconds once the screen is left: 3 to 5, the second page's. */
	private static void leftOnTheSecondPage(MainFrame main) throws Exception {
		// pos only appears in the record for java_notes.pdf, product 1 and student1 after the
		// screen is left, so the wait is on that key; the value is read after
		// Waits.loaded(User.class).
		Waits.until(() -> User.getUserProductUrl(main, "java_notes.pdf", "1", "student1").has("pos"));
		Waits.loaded(User.class);
		int pos = User.getUserProductUrl(main, "java_notes.pdf", "1", "student1").getInt("pos");
		assertTrue("pos " + pos, pos >= 3 && pos < 6);
	}

	@Test
	public void playsTheRecordingOfALocalCopyAndTurnsThePagesAtTheirSeconds() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Intent favourite = firstFavourite(main);
		File copy = new File(C.getProductFile(main, "java_notes.mp3"));
		// ShadowMediaPlayer plays only sources it has info for: the local copy's file URI is given
		// a 10000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + copy), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ActivityController<pdf_page_activity> opened = open(favourite, R.id.btnLocal);
		pdf_page_activity doc = opened.get();
		TextView teacher = (TextView) doc.findViewById(R.id.tv_teacher);
		// At second 0 playback is inside page 1's seconds.
		assertEquals("正播1页", teacher.getText().toString());
		assertTrue(copy.isFile());

		// Four seconds of play reach the second page's seconds, so the pager follows to item 1,
		// counted from zero.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		ViewPager pages = (ViewPager) doc.findViewById(R.id.tabpager);
		assertEquals("正播2页", teacher.getText().toString());
		assertEquals(1, pages.getCurrentItem());
		// Each page view is tagged with its index, and its image is loaded after the page turns,
		// so the wait is on the drawable.
		Waits.until(() -> ((ImageView) pages.findViewWithTag(1).findViewById(R.id.imageView1)).getDrawable() != null);
		assertEquals("当前2/3", ((TextView) doc.findViewById(R.id.tv_head)).getText().toString());
		// One page forward takes the pager from item 1 to item 2, the last of the three.
		doc.findViewById(R.id.btn_rightBottom).performClick();
		assertEquals(2, pages.getCurrentItem());

		// btn_leftTop finishes the document; the controller then runs the rest of its lifecycle,
		// after which the position is checked.
		doc.findViewById(R.id.btn_leftTop).performClick();
		assertTrue(doc.isFinishing());
		opened.pause().stop().destroy();
		// Left on the last page 4 s in (the second page's seconds): the local copy, opened again, plays on from there.
		leftOnTheSecondPage(main);
		// Reopened from the same intent with no choice answered, the document is expected to play
		// the local copy again.
		ActivityController<pdf_page_activity> again = Robolectric.buildActivity(pdf_page_activity.class, favourite).setup();
		Waits.until(() -> teacher(again.get()).startsWith("正播"));
		assertEquals("正播2页", teacher(again.get()));
		again.pause().stop().destroy();
	}

	@Test
	public void theRecordingStreamedFromTheServerResumesWhereItWasLeft() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Intent favourite = firstFavourite(main);
		// The stream is registered under the server's records URL with a 9000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(standIn.base() + "/data/1/records/java_notes.mp3"),
				new ShadowMediaPlayer.MediaInfo(9000, 0));
		ActivityController<pdf_page_activity> opened = open(favourite, R.id.btnServer);
		// As in the local case, 4 s of play end on the second page before the screen is left.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		opened.pause().stop().destroy();
		leftOnTheSecondPage(main);
		// Through the server choice again, the first page shown is already the second one.
		ActivityController<pdf_page_activity> again = open(favourite, R.id.btnServer);
		assertEquals("正播2页", teacher(again.get()));
		again.pause().stop().destroy();
	}

	@Test
	public void showsADocumentTheServerGivesAsHtml() throws Exception {
		// student2's first favourite is a document the server gives as converted HTML.
		MainFrame main = Host.startAs("student2", "stu456");
		pdf_page_activity doc = Host.start(firstFavourite(main), pdf_page_activity.class);
		// The web view is polled for, since it appears only after the document's data has come.
		Waits.until(() -> doc.findViewById(R.id.webView1) != null);
		assertEquals(standIn.base() + "/data/1/convert/reading_notes.html",
				shadowOf((WebView) doc.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertEquals("阅读讲义", ((TextView) doc.findViewById(R.id.tv_head)).getText().toString());
	}
}
