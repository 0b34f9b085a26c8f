package com.Telbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Telbemex.data.BadgeView;
import com.Telbemex.data.DownloadService;
import com.Telbemex.ui.Exit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * These four arrays are parallel and indexed by tab position 0 to 4, so an entry moved in one
	 * must be moved in all of them.
	 */
	private static final int[] ICONS = { R.id.img_weixin, R.id.img_address, R.id.img_friends, R.id.img_live, R.id.img_settings };
	private static final int[] ROWS = { R.id.layout_news, R.id.layout_product, R.id.layout_answer, R.id.layout_live, R.id.layout_config };
	private static final int[] LABELS = { R.id.l_recommend, R.id.l_lesson, R.id.l_work, R.id.l_live, R.id.l_me };
	private static final int[] LIT = { R.drawable.index_on, R.drawable.lesson_on, R.drawable.work_on, R.drawable.chat_on, R.drawable.me_on };

	@Test
	public void eachTabIconAndRowSelectsItsPageAndLightsIt() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		ViewPager pager = (ViewPager) main.findViewById(R.id.tabpager);
		for (int[] views : new int[][] { ROWS, ICONS }) {
			// Counting down from 4 means each click moves the pager away from the page the
			// previous click chose.
			for (int i = 4; i >= 0; i--) {
				main.findViewById(views[i]).performClick();
				Waits.until(() -> true);
				assertEquals(i, pager.getCurrentItem());
				for (int j = 0; j < 5; j++) {
					ImageView icon = (ImageView) main.findViewById(ICONS[j]);
					// An icon counts as lit exactly when its drawable was created from that tab's
					// entry in LIT.
					assertEquals(i == j, shadowOf(icon.getDrawable()).getCreatedFromResId() == LIT[j]);
					// The selected tab's label is green #009a61 and every other label is black.
					assertEquals(i == j ? Color.parseColor("#009a61") : Color.BLACK, ((TextView) main.findViewById(ROWS[j]).findViewById(LABELS[j])).getCurrentTextColor());
				}
			}
		}
	}

	/** The text of the badge shown on the tab icon, or null when none shows. */
	private static String badge(MainFrame main, int icon) {
		// The badge is searched for among the icon's siblings, inside the icon's parent layout.
		ViewGroup frame = (ViewGroup) main.findViewById(icon).getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View v = frame.getChildAt(i);
			if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) {
				return ((BadgeView) v).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void newNewsAndAnswersShowAsBadgesUntilTheirTabIsTapped() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		// The service is built from the intent MainFrame recorded when it started it, then
		// onCreate and onStartCommand are driven by hand.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		try {
			Waits.until(() -> badge(main, R.id.img_weixin) != null && badge(main, R.id.img_friends) != null);
			assertTrue(Integer.parseInt(badge(main, R.id.img_weixin)) > 0);
			assertEquals("1", badge(main, R.id.img_friends));
			// The poll is over once the download thread rests.
			DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.get().onBind(null);
			Waits.until(() -> binder.isPause());

			main.findViewById(R.id.img_weixin).performClick();
			assertNull(badge(main, R.id.img_weixin));
			main.findViewById(R.id.layout_answer).performClick();
			assertNull(badge(main, R.id.img_friends));
		} finally {
			// Destroyed in finally so the service is torn down even when an assertion fails.
			service.destroy();
		}
	}

	@Test
	public void backAsksToQuitAndOnlyTheExitButtonEndsTheApp() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Exit stay = Host.follow(main, Exit.class);
		// exitBtn1 closes only the dialog, and the main screen stays.
		stay.findViewById(R.id.exitBtn1).performClick();
		assertTrue(stay.isFinishing());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Exit quit = Host.follow(main, Exit.class);
		// exitBtn0 finishes both the dialog and the main screen.
		quit.findViewById(R.id.exitBtn0).performClick();
		assertTrue(quit.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aColdStartAfterTheAppWentToTheBackgroundOpensTheMainScreen() throws Exception {
		MainFrame first = Host.startAs("student1", "stu123");
		// Sent to the background: the system saves the screen's state; later it is left.
		first.onSaveInstanceState(new Bundle());
		first.finish();
		MainFrame[] again = new MainFrame[1];
		// trap reports whether System.exit was attempted, so false means the second start ran
		// without ending the process.
		assertFalse(Exits.trap(() -> {
			try {
				again[0] = Host.startAs("student1", "stu123");
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		assertFalse(again[0].isFinishing());
	}
}
