/*
 * Hosts live_list_frame in a bare activity through LiveShelfFrameTest.host and expects three room
 * titles in order once pd is null; the titles are read with LiveShelfFrameTest.titles, which skips
 * position 0.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;

import com.Telbemex.Host;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveListFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void listsThePaidFreeRooms() throws Exception {
		Host.startAs("student2", "stu456");
		Config.Live = null;
		live_list_frame frame = LiveShelfFrameTest.host(new live_list_frame());
		Waits.until(() -> frame.pd == null);
		assertEquals(Arrays.asList("Java直播课", "Python回顾", "英语晨读"), LiveShelfFrameTest.titles(frame));
	}
}
