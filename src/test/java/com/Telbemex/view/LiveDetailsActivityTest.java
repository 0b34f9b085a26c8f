package com.Telbemex.view;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveDetailsActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aRoomTappedInTheAllListShowsItsDetailsAndPicture() throws Exception {
		Host.startAs("student1", "stu123");
		// Clears the rooms held in Config.Live so the list loads them again.
		Config.Live = null;
		live_all_frame all = LiveShelfFrameTest.host(new live_all_frame());
		Waits.until(() -> LiveShelfFrameTest.titles(all).size() == 3);
		((ListView) all.getView().findViewById(R.id.my_listview)).performItemClick(null, 1, 0);
		live_details_activity details = Host.follow(all.getActivity(), live_details_activity.class);
		assertEquals("Java直播课直播详情", ((TextView) details.findViewById(R.id.tv_head)).getText().toString());
		assertEquals("面向对象入门，现场答疑", ((TextView) details.findViewById(R.id.textContent)).getText().toString());
		// The picture arrives asynchronously, so the test waits for the drawable instead of
		// asserting it at once.
		Waits.until(() -> ((ImageView) details.findViewById(R.id.img)).getDrawable() != null);
	}
}
