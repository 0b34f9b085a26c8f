/*
 * Checks that the settings screen opens showing preferences stored beforehand through
 * ViewerPreferences, and that tapping one toggle changes only its own stored value. The values are
 * written before the activity starts, so the screen opens on them.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ToggleButton;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.data.ViewerPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigSetActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheStoredSettingsAndStoresEachToggleUnderItsOwnName() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		ViewerPreferences vp = new ViewerPreferences(main);
		// Offline 1 and scope -1 should both show as checked toggles, while recent, left unset,
		// shows unchecked.
		vp.setOffline(1);
		vp.setAnswerListScope(-1);
		config_set_activity set = Host.start(new Intent(main, config_set_activity.class), config_set_activity.class);
		ToggleButton recent = (ToggleButton) set.findViewById(R.id.tbRecent);
		ToggleButton scope = (ToggleButton) set.findViewById(R.id.tbAnswerscope);
		assertFalse(recent.isChecked());
		assertTrue(((ToggleButton) set.findViewById(R.id.tbOffline)).isChecked() && scope.isChecked());
		// Clicking recent and then scope turns recent on and moves the stored scope from -1 to 0,
		// while offline stays 1.
		recent.performClick();
		scope.performClick();
		assertTrue(vp.isShowRecent());
		assertEquals(0, vp.getAnswerListScope());
		assertEquals(1, vp.getOffline());
	}
}
