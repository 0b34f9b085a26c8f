package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.SplashActivity;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.Config;
import com.Telbemex.video.VideoPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteProductListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void opensEachFavouriteByItsType() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		Lists.tab(main, 0, recommend_frame.class).findViewById(R.id.l_favorite).performClick();
		favorite_product_list_activity list = Host.follow(main, favorite_product_list_activity.class);
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(rows) == 4);

		Intent doc = Lists.tap(list, rows, 0);
		assertEquals(pdf_page_activity.class.getName(), doc.getComponent().getClassName());
		assertEquals(204, doc.getIntExtra("id", 0));
		assertEquals("reading_notes.doc", doc.getStringExtra("resourceurl"));
		Intent exam = Lists.tap(list, rows, 1);
		assertEquals(answer_page_activity.class.getName(), exam.getComponent().getClassName());
		assertEquals(104, exam.getIntExtra("productid", 0));
		Intent text = Lists.tap(list, rows, 2);
		assertEquals(TurnBook.class.getName(), text.getComponent().getClassName());
		assertEquals("txt/*", text.getType());
		// The data string is decoded before comparing because the path holds non-ASCII folder
		// names.
		assertEquals(standIn.base() + "/data/1/original/英语学习/英语阅读/reading1.txt", Uri.decode(text.getDataString()));
		TurnBook book = Host.start(text, TurnBook.class);
		// The book must have split reading1.txt into three pages and cleared pd, so the file was
		// actually fetched and laid out, not just the intent built.
		Waits.until(() -> book.getPageCount() == 3 && book.pd == null);
		Intent video = Lists.tap(list, rows, 3);
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(standIn.base() + "/data/1/res/java_intro.mp4", video.getDataString());

		Lists.tab(main, 4, config_main_frame.class).findViewById(R.id.btnFavorite).performClick();
		assertEquals(favorite_product_list_activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPullAfterTheFirstLoadRefreshesTheList() throws Exception {
		MainFrame main = Host.startAs("student2", "stu456");
		Lists.tab(main, 0, recommend_frame.class).findViewById(R.id.l_favorite).performClick();
		favorite_product_list_activity list = Host.follow(main, favorite_product_list_activity.class);
		MyListView rows = (MyListView) list.findViewById(R.id.my_listview);
		// Waits for pd to clear as well as for the rows, so the pull begins only after the first
		// load has ended.
		Waits.until(() -> Lists.rows(rows) == 4 && list.pd == null);
		// A down, a 2000-pixel downward drag and an up together make MyListView's pull-to-refresh
		// gesture.
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 2000, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 2000, 0));
		// The header tip returns to 下拉刷新 once the refresh has run, and pd clears again after the
		// reload.
		Waits.until(() -> text(rows, R.id.head_tipsTextView).equals("下拉刷新") && list.pd == null);
		assertEquals(4, Lists.rows(rows));
	}

	@Test
	public void offlineTheListLoadsEmpty() throws Exception {
		Host.startAs("student2", "stu456");
		standIn.server.stop();
		// With the server down and the in-memory user cleared, the splash puts up an alert;
		// pressing its positive button still leads to the main frame.
		Config.andUser = null;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainFrame main = Host.start(Host.nextStarted(splash), MainFrame.class);
		Lists.tab(main, 4, config_main_frame.class).findViewById(R.id.btnFavorite).performClick();
		favorite_product_list_activity list = Host.follow(main, favorite_product_list_activity.class);
		Waits.until(() -> list.pd == null);
		// The failed load clears pd and leaves zero rows.
		assertEquals(0, Lists.rows((ListView) list.findViewById(R.id.my_listview)));
	}
}
