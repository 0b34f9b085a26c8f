/*
 * Exercises live_video_activity, the room screen opened from the my-rooms tab. open taps a row in
 * LiveMyFrameTest's list and builds the intent that tap started into an ActivityController. play
 * registers a 60-second media entry with ShadowMediaPlayer so the VideoView can start on that
 * address. The tests cover an on-air room: its stream, its slides, a refused pause, and going full
 * screen and back. They also cover a finished room's replay with pause and resume, a not-started
 * room, and intents missing roomid or room.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;

import io.vov.vitamio.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** Opens my live rooms (tab 3) and taps the room at that row, as the user does. */
	private ActivityController<live_video_activity> open(MainFrame main, int row) throws Exception {
		// Waits for all three rooms before tapping; row is a list position, so 1 is the first room
		// and 3 the third.
		main.setTabItem(3);
		ListView list = (ListView) LiveMyFrameTest.frame(main).getView().findViewById(R.id.my_listview);
		Waits.until(() -> LiveMyFrameTest.rows(list).size() == 3);
		list.performItemClick(null, row, 0);
		// setup carries the new screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(live_video_activity.class, Host.nextStarted(main)).setup();
	}

	private static void play(String url) {
		// MediaInfo(60000, 0) sets a 60000 ms duration and no preparation delay; ShadowMediaPlayer
		// only plays a data source that has been registered this way.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void aRoomOnAirPlaysItsStreamShowsItsSlidesChecksOffAndGoesFullScreen() throws Exception {
		Config.Live = null;
		MainFrame main = Host.startAs("student2", "stu456");
		// The rtmp address the room builds from the stream host the check-in gives (the stand-in).
		play("rtmp://127.0.0.1:" + standIn.server.getPort() + "/1/ch1");
		ActivityController<live_video_activity> c = open(main, 1);
		live_video_activity room = c.get();
		VideoView vv = (VideoView) room.findViewById(R.id.vv);
		// Waits.loaded lets the screen's loads end before playback is checked.
		Waits.loaded(live_video_activity.class);
		Waits.until(() -> vv.isPlaying());
		assertEquals("Java直播课_直播中:第一讲", ((TextView) room.findViewById(R.id.title)).getText().toString());
		// The room has checked the user off already: no check-in is left open.
		assertFalse(Config.checkoff(room, 1, "127.0.0.1"));

		ViewPager slides = (ViewPager) room.findViewById(R.id.tabpager);
		// The room has two slide pages; tapping btn_rightBottom moves to the last one, which
		// timerAnswer shows as 2/2.
		assertEquals(2, slides.getAdapter().getCount());
		room.findViewById(R.id.btn_rightBottom).performClick();
		assertEquals("2/2", ((TextView) room.findViewById(R.id.timerAnswer)).getText().toString());
		// On air, the start button refuses to pause with a toast, and the video keeps playing.
		room.findViewById(R.id.iv_recordcourse_start).performClick();
		assertEquals("直播中，不支持暂停", ShadowToast.getTextOfLatestToast());
		assertTrue(vv.isPlaying());

		// The stretch button only asks for landscape orientation.
		room.findViewById(R.id.iv_stretch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
		// The host's part: the screen turns.
		RuntimeEnvironment.setQualifiers("land");
		// After the change is delivered, the top video area must be as tall as the display and the
		// window must carry FLAG_FULLSCREEN.
		c.configurationChange(new Configuration(room.getResources().getConfiguration()));
		View top = room.findViewById(R.id.video_top_layout);
		assertEquals(room.getWindowManager().getDefaultDisplay().getHeight(), top.getLayoutParams().height);
		assertTrue((room.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Back while in landscape requests portrait again instead of closing the screen.
		room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
		assertFalse(room.isFinishing());
		RuntimeEnvironment.setQualifiers("port");
		c.configurationChange(new Configuration(room.getResources().getConfiguration()));
		// In portrait the top area is 60% of the display width, cast to int: a 480-pixel-wide
		// display gives 288.
		assertEquals((int) (room.getWindowManager().getDefaultDisplay().getWidth() * 0.6), top.getLayoutParams().height);
		assertTrue((room.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
	}

	@Test
	public void aFinishedRoomReplaysItsRecordThatMayPauseAndOneNotStartedSaysSo() throws Exception {
		Config.Live = null;
		MainFrame main = Host.startAs("student2", "stu456");
		play("http://127.0.0.1:" + standIn.server.getPort() + "/data/1/live/ch2-1.mp4");
		live_video_activity replay = open(main, 2).get();
		VideoView vv = (VideoView) replay.findViewById(R.id.vv);
		Waits.loaded(live_video_activity.class);
		Waits.until(() -> vv.isPlaying());
		assertEquals("Python回顾_直播回放:第二讲", ((TextView) replay.findViewById(R.id.title)).getText().toString());
		// A replay shows its progress bar, which the on-air room does not need.
		assertEquals(View.VISIBLE, replay.findViewById(R.id.sb_progress).getVisibility());
		ImageView button = (ImageView) replay.findViewById(R.id.iv_recordcourse_start);
		// The first tap pauses and the second resumes, so both the pause and the resume of a
		// replay are checked.
		button.performClick();
		assertFalse(vv.isPlaying());
		button.performClick();
		assertTrue(vv.isPlaying());
		// The button names what a tap does next: 暂停 while playing, 播放 once paused again.
		assertEquals(R.drawable.recordcourse_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(R.drawable.recordcourse_start, shadowOf(button.getDrawable()).getCreatedFromResId());

		// A second room screen is opened from the same main screen; the third room has not
		// started, so it must show its toast and not play.
		live_video_activity notYet = open(main, 3).get();
		Waits.loaded(live_video_activity.class);
		Waits.until(() -> notYet.pd == null);
		assertTrue(ShadowToast.showedToast("直播尚未开始"));
		assertFalse(((VideoView) notYet.findViewById(R.id.vv)).isPlaying());
	}

	@Test
	public void aRoomOpenedWithoutItsIdSaysSoAndCloses() throws Exception {
		// The intent carries room as an empty JSON object and no roomid.
		ActivityController<live_video_activity> c = Robolectric.buildActivity(live_video_activity.class,
				new Intent(RuntimeEnvironment.getApplication(), live_video_activity.class).putExtra("room", "{}"));
		// As a device does: a screen that finishes in onCreate is only destroyed after it.
		c.create();
		assertEquals("缺乏房间id或者房间信息", ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		// destroy finishes the lifecycle that the finish in onCreate began.
		c.destroy();
	}

	@Test
	public void aRoomOpenedWithoutItsRoomInfoSaysSoAndCloses() throws Exception {
		// This time roomid is present but room is absent, which must give the same message.
		ActivityController<live_video_activity> c = Robolectric.buildActivity(live_video_activity.class,
				new Intent(RuntimeEnvironment.getApplication(), live_video_activity.class).putExtra("roomid", 1));
		c.create();
		assertEquals("缺乏房间id或者房间信息", ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void aRoomNotStartedTakesATapOnItsPageHeader() throws Exception {
		Config.Live = null;
		MainFrame main = Host.startAs("student2", "stu456");
		live_video_activity notYet = open(main, 3).get();
		Waits.loaded(live_video_activity.class);
		notYet.findViewById(R.id.timerAnswer).performClick();
		Waits.loaded(live_video_activity.class);
		assertFalse(notYet.isFinishing());
	}
}
