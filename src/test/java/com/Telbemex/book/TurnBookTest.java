/*
 * Drives the TurnBook reader through whole user paths: a text book opened from the recent-products
 * list, a PDF opened by file URI, a video URI it refuses, and closes timed against its loader.
 * Each test logs in with Host.startAs, opens the reader, and polls until getPageCount reaches 3
 * and pd is null before touching pages. turnOver sends a drag to mPageView and then steps the main
 * looper. closeWhilePosted instead stops before the loader's message is handled, destroys the
 * activity, and only then lets the queue run.
 */
package com.Telbemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.view.config_main_frame;
import com.Telbemex.view.recent_product_list_activity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TurnBookTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** Curls the page from its bottom right corner over to the left, as a finger does, and lets the screen redraw. */
	private static void turnOver(TurnBook book) {
		View page = book.mPageView;
		long t = SystemClock.uptimeMillis();
		int w = page.getWidth(), h = page.getHeight();
		// On a 480 by 800 page the finger goes down at (475, 795), moves to (240, 780) and lifts
		// at (10, 770), all three events sharing the down time t.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, h - 5, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2, h - 20, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, h - 30, 0));
		View screen = book.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// Ten rounds of a 100 ms idle, each followed by a full draw of the decor view, advance the
		// main looper by one second in all, with a draw after every step instead of once at the
		// end.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			screen.draw(canvas);
		}
	}

	@Test
	public void turnsTextPagesGoesToAPageAndKeepsFavouriteAndLike() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		Lists.tab(main, 4, config_main_frame.class).findViewById(R.id.btnRecent).performClick();
		recent_product_list_activity recent = Host.follow(main, recent_product_list_activity.class);
		ListView rows = (ListView) recent.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(rows) == 3);
		TurnBook book = Host.start(Lists.tap(recent, rows, 0), TurnBook.class);
		// The book has three pages; turnOver and the picks run only once all three are counted and
		// pd is null.
		Waits.until(() -> book.getPageCount() == 3 && book.pd == null);

		turnOver(book);
		assertEquals(2, book.pagefactory.getCurrPageNo());
		FlipBookTest.pick(book, 1);
		FlipBookTest.goTo(book, 3);
		assertEquals(3, book.pagefactory.getCurrPageNo());

		FlipBookTest.pick(book, 2);
		// The favourite and the like are read back from what the test server stored for student2,
		// and polled because the stored value may change only after pick returns.
		Waits.until(() -> !FlipBookTest.stored(standIn.base(), "ajGetFavoriteProducts", "student2").contains("reading1.txt"));
		FlipBookTest.pick(book, 3);
		Waits.until(() -> FlipBookTest.stored(standIn.base(), "ajGetUpProducts", "student2").contains("\"reading1.txt\":[\"student2\"]"));
		FlipBookTest.pick(book, 0);
		assertTrue(book.isFinishing());
	}

	@Test
	public void turnsPdfPagesAndClosesOnOtherFiles() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		CacheProduct notes = Lists.keepLocally(main, "java_notes.pdf");
		Intent pdf = new Intent(main, TurnBook.class).setDataAndType(Uri.parse("file://" + notes.getLocalPath()), "pdf/*");
		TurnBook book = Host.start(pdf, TurnBook.class);
		Waits.until(() -> book.getPageCount() == 3 && book.pd == null);
		turnOver(book);
		// The same gesture leaves the PDF reader on page number 1, where the text reader in the
		// test above reports 2.
		assertEquals(1, book.pagefactory.getCurrPageNo());
		assertFalse(book.isFinishing());

		// A network URI to an mp4, set with no MIME type, makes the reader finish at once.
		Intent video = new Intent(main, TurnBook.class).setData(Uri.parse(standIn.base() + "/data/1/res/java_intro.mp4"));
		assertTrue(Host.start(video, TurnBook.class).isFinishing());
	}

	/** Closes the reader once the loader has posted what, before the screen takes it in. */
	static void closeWhilePosted(Intent intent, int what) throws Exception {
		ActivityController<TurnBook> book = Robolectric.buildActivity(TurnBook.class, intent).create().start().postCreate(null);
		// Polls every 5 ms, for up to 20 seconds of wall-clock time, without ever idling the main
		// looper.
		long end = System.currentTimeMillis() + 20000;
		while (!book.get().mHandler.hasMessages(what) && System.currentTimeMillis() < end) Thread.sleep(5);
		assertTrue(book.get().mHandler.hasMessages(what));
		// The activity is torn down while the message is still pending, and the idle that follows
		// runs whatever was queued; the calling test passes if nothing throws.
		book.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void closingWhileTheFirstPageLoadsLeavesNoCrash() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		CacheProduct notes = Lists.keepLocally(main, "java_notes.pdf");
		closeWhilePosted(new Intent(main, TurnBook.class).setDataAndType(Uri.parse("file://" + notes.getLocalPath()), "pdf/*"), 1100);
	}

	@Test
	public void closingWhileTheBookIsPagedLeavesNoCrash() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		File book = new File(main.getFilesDir(), "long_book.txt");
		// 20000 copies of the 22-character line joined by 19999 newlines make 459999 bytes of
		// UTF-8 text.
		Files.write(book.toPath(), String.join("\n", Collections.nCopies(20000, "A line of a long book.")).getBytes("UTF-8"));
		closeWhilePosted(new Intent(main, TurnBook.class).setDataAndType(Uri.fromFile(book), "txt/*"), 1102);
	}

	@Test
	public void closingAPdfLetsGoOfItsDocument() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		CacheProduct notes = Lists.keepLocally(main, "java_notes.pdf");
		Intent pdf = new Intent(main, TurnBook.class).setDataAndType(Uri.parse("file://" + notes.getLocalPath()), "pdf/*");
		// setup runs the lifecycle through to resumed, unlike closeWhilePosted, so the document is
		// fully loaded before the close.
		ActivityController<TurnBook> book = Robolectric.buildActivity(TurnBook.class, pdf).setup();
		Waits.until(() -> book.get().getPageCount() == 3 && book.get().pd == null);
		book.pause().stop().destroy();
		// The document the reader rendered from holds its file open until it is released.
		Path file = new File(notes.getLocalPath()).toPath().toRealPath();
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(open.anyMatch(fd -> file.toString().equals(link(fd))));
		}
	}

	/**
	 * A descriptor whose link cannot be read, such as one closed during the listing, is skipped
	 * instead of failing the test.
	 */
	private static String link(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (Exception e) {
			return "";
		}
	}
}
