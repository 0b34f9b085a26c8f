package com.Telbemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.book.flipview.FlipViewController;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.view.config_main_frame;
import com.Telbemex.view.recent_product_list_activity;
import com.dralaren.document.GoToPageDialog;
import com.dralaren.document.outline_list_activity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FlipBookTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** Opens the reader's options menu and picks the item with that id. */
	static void pick(Activity reader, int id) {
		// A RoboMenu stands in for the real menu; onCreateOptionsMenu fills it so that findItem
		// can resolve the id.
		RoboMenu menu = new RoboMenu(reader);
		reader.onCreateOptionsMenu(menu);
		reader.onOptionsItemSelected(menu.findItem(id));
	}

	/** Types a page number into the go-to-page dialog and presses its button. */
	static void goTo(Activity reader, int page) {
		// Takes the most recently shown dialog, so pick with the go-to item must have run just
		// before.
		GoToPageDialog dialog = (GoToPageDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pageNumberTextEdit)).setText(String.valueOf(page));
		dialog.findViewById(R.id.goToButton).performClick();
	}

	/** Drags a finger across the view from x0 to x1, at mid height, and lets go. */
	static void drag(View v, float x0, float x1) {
		// Sends down, two moves and up, 50 ms apart; a right-to-left drag, such as 300 to 20,
		// turns to the next page.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
		// Runs the main looper over one second of scheduled time so the flip animation settles
		// before the page is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static FlipViewController pages(FlipBook book) {
		// The page controller is taken as the first child of the activity's content view.
		return (FlipViewController) ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the stand-in now answers to a user's list servlet. */
	static String stored(String base, String servlet, String userid) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		// Posts the userid form field and returns the JSON reply as text, for the substring checks
		// that call it.
		return WebUtils.PostJsonFromUrl(base + "/servlet/" + servlet, params).toString();
	}

	@Test
	public void turnsAPdfsPagesGoesToAPageAndAnOutlineEntryAndKeepsTheLastPage() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		Lists.keepLocally(main, "java_notes.pdf");
		Lists.tab(main, 4, config_main_frame.class).findViewById(R.id.btnRecent).performClick();
		recent_product_list_activity recent = Host.follow(main, recent_product_list_activity.class);
		ListView rows = (ListView) recent.findViewById(R.id.my_listview);
		// After keepLocally the recent list is expected to hold three rows, with the kept PDF at
		// row 1, which is tapped below.
		Waits.until(() -> Lists.rows(rows) == 3);
		ActivityController<FlipBook> opened = Robolectric.buildActivity(FlipBook.class, Lists.tap(recent, rows, 1)).setup();
		FlipBook book = opened.get();
		// Waits until all three pages are counted and the first page's image is set, so the drag
		// below acts on a rendered page.
		Waits.until(() -> book.getPageCount() == 3 && pages(book).getSelectedView() != null
				&& ((ImageView) pages(book).getSelectedView().findViewById(R.id.imageView1)).getDrawable() != null);

		drag(pages(book), 300, 20);
		// getCurrPageNo counts from 0, so one forward flip gives 1.
		assertEquals(1, book.pagefactory.getCurrPageNo());
		pick(book, 1);
		goTo(book, 3);
		// The dialog takes numbers that start at 1, so typing 3 lands on index 2.
		assertEquals(2, book.pagefactory.getCurrPageNo());

		pick(book, 3);
		outline_list_activity outline = Host.follow(book, outline_list_activity.class);
		ListView entries = (ListView) outline.findViewById(R.id.my_listview);
		Waits.until(() -> entries.getCount() == 2);
		// The first outline entry's label reads "2页", and tapping it leads to index 1, one below
		// the label as with goTo.
		assertEquals("2页", ((TextView) entries.getAdapter().getView(0, null, entries).findViewById(R.id.playpos)).getText().toString());
		entries.performItemClick(null, 0, 0);
		// The outline's result code and intent are handed to the reader by hand, matched to the
		// intent the reader started for a result.
		shadowOf(book).receiveResult(shadowOf(book).getNextStartedActivityForResult().intent, shadowOf(outline).getResultCode(),
				shadowOf(outline).getResultIntent());
		assertEquals(1, book.pagefactory.getCurrPageNo());

		pick(book, 2);
		Waits.until(() -> stored(standIn.base(), "ajGetFavoriteProducts", "student2").contains("java_notes.pdf"));
		pick(book, 0);
		assertTrue(book.isFinishing());
		// The reader is taken through pause, stop and destroy before the checks below, which
		// expect its last page, index 1, in the user's recent list and in ViewerPreferences.
		opened.pause().stop().destroy();
		User user = ((AndbookApp) main.getApplication()).getUser_2();
		Waits.until(() -> "java_notes.pdf".equals(user.getRecent(main).getJSONObject(0).getString("resourceurl")));
		assertEquals(1, user.getRecent(main).getJSONObject(0).getInt("pos"));
		assertEquals(1, new ViewerPreferences(main).getRecent("java_notes.pdf"));
	}

	@Test
	public void cutsHtmlAndTextIntoPages() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		for (String[] file : new String[][] { { "python_page/python_page.html", "html/*", "print(\"Hello\")" },
				{ "reading1.txt", "txt/*", "Tom gets up at six" } }) {
			Intent intent = new Intent(main, FlipBook.class).setDataAndType(Uri.parse(standIn.base() + "/data/1/res/" + file[0]), file[1]);
			FlipBook book = Host.start(intent, FlipBook.class);
			Waits.until(() -> pages(book).getSelectedView() != null);
			TextView text = (TextView) pages(book).getSelectedView().findViewById(R.id.textView);
			assertTrue(text.getText().toString(), text.getText().toString().contains(file[2]));
			// The page counter reads current page over total, starting at 1.
			assertEquals("1/" + book.getPageCount(), ((TextView) pages(book).getSelectedView().findViewById(R.id.pageNo)).getText().toString());
		}
	}

	@Test
	public void anHtmlPageOfBlankLinesIsLeftOutOfTheCount() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		StringBuilder html = new StringBuilder("first");
		// Forty line breaks between "first" and "last" make a page of blank lines only; the test
		// expects it left out, giving 2 pages with "last" on page 2 of 2.
		for (int i = 0; i < 40; i++) {
			html.append("<br>");
		}
		File file = new File(main.getCacheDir(), "blank_page.html");
		Files.write(file.toPath(), html.append("last").toString().getBytes("UTF-8"));
		FlipBook book = Host.start(new Intent(main, FlipBook.class).setDataAndType(Uri.fromFile(file), "html/*"), FlipBook.class);
		Waits.until(() -> pages(book).getSelectedView() != null);
		assertEquals(2, book.getPageCount());
		drag(pages(book), 300, 20);
		TextView text = (TextView) pages(book).getSelectedView().findViewById(R.id.textView);
		assertTrue(text.getText().toString(), text.getText().toString().contains("last"));
		assertEquals("2/2", ((TextView) pages(book).getSelectedView().findViewById(R.id.pageNo)).getText().toString());
	}

	@Test
	public void opensAPdfWhoseNameHasAPlusAndKeepsIt() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		File file = new File(main.getCacheDir(), "java+notes.pdf");
		Files.copy(Paths.get("stubs/server-data/web/data/1/res/java_notes.pdf"), file.toPath());
		FlipBook book = Host.start(new Intent(main, FlipBook.class).setDataAndType(Uri.fromFile(file), "pdf/*"), FlipBook.class);
		// Also stops waiting when the reader finishes, so a failed open fails the assertion at
		// once instead of timing out.
		Waits.until(() -> book.getPageCount() == 3 || book.isFinishing());
		assertEquals(3, book.getPageCount());
		// The file must still be on disk after the reader has opened it.
		assertTrue(file.exists());
	}
}
