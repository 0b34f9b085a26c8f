/*
 * Tests paid_list_activity, opened from btnLive on config_main_frame in tab 4. student2 has one
 * purchased course, and tapping it starts product_video_activity with its supertype and subtype.
 * With the server stopped, the same tap ends in a toast and logs nothing under the app tag.
 * student1 has no purchases, gets the no-purchases toast and sees no rows.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaidListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static paid_list_activity open(String userid, String password) throws Exception {
		MainFrame main = Host.startAs(userid, password);
		Lists.tab(main, 4, config_main_frame.class).findViewById(R.id.btnLive).performClick();
		return Host.follow(main, paid_list_activity.class);
	}

	@Test
	public void opensTheLessonsOfAPurchasedCourse() throws Exception {
		paid_list_activity list = open("student2", "stu456");
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(rows) == 1);
		// Position 1 is the first course; a null convertView makes the adapter build a new row
		// view.
		TextView title = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.title);
		assertEquals("英语阅读", title.getText().toString());

		Intent lesson = Lists.tap(list, rows, 0);
		assertEquals(product_video_activity.class.getName(), lesson.getComponent().getClassName());
		assertEquals("英语学习", lesson.getStringExtra("supertype"));
		assertEquals("英语阅读", lesson.getStringExtra("subtype"));
	}

	@Test
	public void aCourseTappedOfflineIsReportedMissingWithoutACrash() throws Exception {
		paid_list_activity list = open("student2", "stu456");
		ListView rows = (ListView) list.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(rows) == 1 && list.pd == null);
		// Stopping the server after the rows have loaded makes the lookup behind the tap fail.
		standIn.server.stop();
		rows.performItemClick(null, 1, 0);
		Waits.loaded(paid_list_activity.class);
		assertTrue(ShadowToast.showedToast("课程不存在"));
		// The failed lookup must leave nothing logged under the app tag.
		assertTrue(ShadowLog.getLogsForTag("app").isEmpty());
	}

	@Test
	public void aUserWithoutPurchasesIsToldSo() throws Exception {
		// Resetting toasts first means only a toast shown after this point can satisfy the wait.
		ShadowToast.reset();
		paid_list_activity list = open("student1", "stu123");
		Waits.until(() -> ShadowToast.showedToast("没有购买信息"));
		assertEquals(0, Lists.rows((ListView) list.findViewById(R.id.my_listview)));
	}
}
