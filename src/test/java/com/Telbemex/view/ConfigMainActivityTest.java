/*
 * Opens config_main_activity as a teacher and checks its header, the welcome line, the enabled
 * notice and roll-call buttons and the hidden download entry, then that btnPay leads to
 * config_set_activity.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.data.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigMainActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheTeachersMenuFromTheRoleFormsAndOpensTheSettings() throws Exception {
		// The forms are read once a process; this is a new start.
		Config.forms = null;
		MainFrame main = Host.startAs("teacher1", "tea123");
		config_main_activity menu = Host.start(new Intent(main, config_main_activity.class), config_main_activity.class);
		View screen = menu.getWindow().getDecorView();
		assertEquals("管理中心", text(screen, R.id.tv_head));
		assertEquals("欢迎：teacher1", text(screen, R.id.btnUserName));
		// A teacher gets both of these buttons enabled, while the download entry stays invisible.
		assertTrue(menu.findViewById(R.id.btnNotice).isEnabled() && menu.findViewById(R.id.btnCheckin).isEnabled());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.layout_btnDownload).getVisibility());
		menu.findViewById(R.id.btnPay).performClick();
		Host.follow(menu, config_set_activity.class);
	}
}
