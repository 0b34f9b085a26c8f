/*
 * Starts the download filter on its own, with state 1 in its intent. The third radio button, 已下载,
 * must be the one ticked, so the button shown is state plus one. Tapping the second button
 * finishes the filter with result code 2008 and state 0.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Telbemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterDownloadListActivityTest {
	@Test
	public void showsTheStateGivenAndReturnsTheOneChosen() throws Exception {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), filter_download_list_activity.class).putExtra("state", 1);
		filter_download_list_activity filter = Robolectric.buildActivity(filter_download_list_activity.class, open).setup().get();
		RadioGroup states = (RadioGroup) ((ViewGroup) filter.findViewById(R.id.filter_product_layout)).getChildAt(0);
		RadioButton done = (RadioButton) states.getChildAt(2);
		assertEquals("已下载", done.getText());
		assertTrue(done.isChecked());
		// Readable on the white panel, though the dialog theme's text is light.
		assertEquals(Color.BLACK, done.getCurrentTextColor());

		// Child 1 maps back to state 0, the same offset of one as on opening.
		states.getChildAt(1).performClick();
		assertTrue(filter.isFinishing());
		assertEquals(2008, shadowOf(filter).getResultCode());
		// The default of -1 tells a missing state apart from state 0.
		assertEquals(0, shadowOf(filter).getResultIntent().getIntExtra("state", -1));
	}
}
