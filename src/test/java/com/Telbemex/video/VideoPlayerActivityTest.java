/*
 * Plays lesson videos under Robolectric's ShadowMediaPlayer, with LessonHost preparing the media,
 * opening the lesson and starting playback at a given position. The tests follow a product from
 * the lesson's lists into the document reader or one of the two players, and read the playlist and
 * outline a player shows. They idle the main looper for a minute or more to reach the end of a
 * video and see what plays next. material gathers the steps that several tests share to get the
 * player's intent for Java简介.
 */
package com.Telbemex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.view.LessonHost;
import com.Telbemex.view.pdf_page_activity;
import com.Telbemex.view.product_video_activity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** Taps a button of the player's bars and gives the titles of the list it puts up. */
	private static String list(int button) {
		LessonHost.shown(button).performClick();
		ViewGroup group = (ViewGroup) ((ViewGroup) LessonHost.shown(R.id.list_layout)).getChildAt(0);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton item = (RadioButton) group.getChildAt(i);
			// A checked item gets a leading *, so a two-item list with the first checked reads
			// "*Java简介 Java变量".
			titles.append(item.isChecked() ? "*" : "").append(item.getText()).append(' ');
		}
		return titles.toString().trim();
	}

	/** Opens Java讲义 in the reader, then asks for its material Java简介, and gives the player's intent. */
	private static Intent material() throws Exception {
		LessonHost.media();
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		LessonHost.page(lesson, 0).performItemClick(null, 1, 0);
		// The reader's intent is taken off the queue, so the next nextStarted call returns the
		// player's intent.
		Host.nextStarted(lesson);
		lesson.findViewById(R.id.resource_title).performClick();
		LessonHost.page(lesson, 2).performItemClick(null, 0, 0);
		return Host.nextStarted(lesson);
	}

	@Test
	public void playsAMaterialWithItsPlaylistAndIndexFromWhereItWasLeftAndMovesOn() throws Exception {
		LessonHost.media();
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		LessonHost.page(lesson, 0).performItemClick(null, 0, 0);
		LessonHost.playAt("java_intro.mp4", 30000);
		// Two idle seconds after starting at 30000 ms move playback on before the lesson is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// Java讲义 opens in the document reader; the lesson stays behind it.
		LessonHost.page(lesson, 0).performItemClick(null, 1, 0);
		Intent pdf = Host.nextStarted(lesson);
		assertEquals(pdf_page_activity.class.getName(), pdf.getComponent().getClassName());
		assertEquals(102, pdf.getIntExtra("id", 0));
		assertEquals("java_notes.pdf", pdf.getStringExtra("resourceurl"));
		// The pause, stop, restart and resume bring the lesson back to the front, as on a return
		// from the reader.
		LessonHost.lesson.pause().stop().restart().resume();

		// Its material Java简介 opens in the player, at the second the lesson saved (31 or 32).
		LessonHost.page(lesson, 2).performItemClick(null, 0, 0);
		Intent open = Host.nextStarted(lesson);
		assertEquals(standIn.base() + "/data/1/res/java_intro.mp4", open.getDataString());
		VideoPlayerActivity player = Host.start(open, VideoPlayerActivity.class);
		LessonHost.playAt("java_intro.mp4", 31000);
		// At 31 seconds no outline entry is checked, while the last test, starting at 0 ms, finds
		// 程序入口 checked.
		assertEquals("*Java简介 Java变量", list(R.id.btnVideos));
		assertEquals("程序入口 编译与运行", list(R.id.btnOutline));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		LessonHost.playAt("java_vars.mp4", 0);
		assertFalse(player.isFinishing());
	}

	@Test
	public void aReplayPlayedToItsEndOpensAgainFromTheBeginning() throws Exception {
		LessonHost.media();
		// A live room's record, as the live screens open it.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
				.setDataAndType(Uri.parse(standIn.base() + "/data/1/live/ch2-1.mp4"), "video/*").putExtra("type", 1);
		VideoPlayerActivity first = Host.start(open, VideoPlayerActivity.class);
		LessonHost.playAt("ch2-1.mp4", 0);
		// Sixty-one idle seconds play the record to its end, after which the player closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(first.isFinishing());

		VideoPlayerActivity again = Host.start(open, VideoPlayerActivity.class);
		LessonHost.playAt("ch2-1.mp4", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(again.isFinishing());
	}

	@Test
	public void theOtherPlayerMovesOnThroughItsPlaylistAtTheEnd() throws Exception {
		// Java讲义 opens in the reader, and its material Java简介 in the other player.
		Intent open = material().setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity1.class);
		VideoPlayerActivity1 player = Host.start(open, VideoPlayerActivity1.class);
		LessonHost.playAt("java_intro.mp4", 0);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		LessonHost.playAt("java_vars.mp4", 0);
		assertFalse(player.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void theOtherPlayerFitsAWideVideoToTheScreenWidth() throws Exception {
		LessonHost.media();
		// Every source reports a duration of 60000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity1.class)
				.setDataAndType(Uri.parse(standIn.base() + "/data/1/live/ch2-1.mp4"), "video/*").putExtra("type", 1);
		VideoPlayerActivity1 player = Host.start(open, VideoPlayerActivity1.class);
		// A 16:9 video on a 5:3 screen: its size is known before it is prepared, as on a device.
		MediaPlayer mp = LessonHost.player;
		((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener")).onVideoSizeChanged(mp, 1280, 720);
		shadowOf(mp).invokePreparedListener();
		// 1280 by 720 is wider than the 5:3 screen, so the video takes the full 800 width and a
		// height of 800 × 720 / 1280 = 450.
		ViewGroup.LayoutParams size = player.findViewById(R.id.vv).getLayoutParams();
		assertEquals(800, size.width);
		assertEquals(450, size.height);
	}

	@Test
	public void theIndexShownForAVideoClosesWhenTheNextOnePlays() throws Exception {
		// Playing from 0 ms, the first outline entry is the checked one.
		Host.start(material(), VideoPlayerActivity.class);
		LessonHost.playAt("java_intro.mp4", 0);
		assertEquals("*程序入口 编译与运行", list(R.id.btnOutline));
		View index = LessonHost.shown(R.id.list_layout);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		LessonHost.playAt("java_vars.mp4", 0);
		assertFalse(index.isAttachedToWindow());
	}
}
