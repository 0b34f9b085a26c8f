/*
 * Exercises the lesson screen, product_video_activity, through LessonHost and the StandIn server.
 * Tests open a lesson, play its chapters at chosen positions, answer the path pager's question,
 * and then read back what the server stored through ajGetCacheStudyByUser and ajGetRecentProducts.
 * Other tests cover a text chapter opening TurnBook, a productname extra opening it only once, a
 * subtype with no attributes, a volume swipe, and full-screen sizing. LessonHost.media() runs
 * before each test. Time moves only when the main looper is idled, so every wait for playback or
 * for a server reply is an explicit idle or poll.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.book.TurnBook;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ProductVideoActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void media() {
		LessonHost.media();
	}

	/**
	 * The row's view is built fresh from the adapter, so its text can be read even for rows that
	 * are not on screen.
	 */
	private static String title(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** The page of the lesson's path pager that holds the question. */
	private static View question(product_video_activity lesson) throws Exception {
		// The path title selects the lesson pager's page tagged 3, whose own nested pager, also
		// R.id.tabpager, holds the path pages.
		lesson.findViewById(R.id.path_title).performClick();
		// Two seconds of play bring the paths to their pages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A one-element array lets the lambda pass the view out; if several children have options,
		// the last one wins.
		View[] found = new View[1];
		Waits.until(() -> {
			ViewPager pages = (ViewPager) lesson.findViewById(R.id.tabpager);
			View path = pages.findViewWithTag(3);
			ViewGroup paths = path == null ? null : (ViewGroup) path.findViewById(R.id.tabpager);
			for (int i = 0; paths != null && i < paths.getChildCount(); i++) {
				// Only a question page carries layout_qt_options.
				if (paths.getChildAt(i).findViewById(R.id.layout_qt_options) != null) {
					found[0] = paths.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Asks the server for student1's study summary in app 1 and returns its progress array of
	 * records keyed by productid and type.
	 */
	private JSONArray progress() throws Exception {
		return LessonHost.post(standIn, "ajGetCacheStudyByUser", "userid", "student1", "appid", "1", "t", "1")
				.getJSONObject("summary").getJSONArray("progress");
	}

	/**
	 * Needs both productid and type to match in one record; an empty array gives false.
	 */
	private static boolean has(JSONArray records, int productid, int type) throws Exception {
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			if (r.getInt("productid") == productid && r.getInt("type") == type) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void playsTheChaptersAndStoresTheAnswerTheFlowAndTheProgress() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		ListView chapters = LessonHost.page(lesson, 0);
		// Rows 0 and 2 carry chapter headings; row 3 is the chapter's quiz.
		assertEquals(4, chapters.getAdapter().getCount());
		assertEquals("第一章", title(chapters, 0, R.id.chaptername));
		assertEquals("第二章", title(chapters, 2, R.id.chaptername));
		assertEquals("Java变量", title(chapters, 2, R.id.title));
		assertEquals("Java第一章测验", title(chapters, 3, R.id.title));

		// Java简介 goes on where the student left it, with its outline and the other item of 第一章.
		chapters.performItemClick(null, 0, 0);
		LessonHost.playAt("java_intro.mp4", 30000);
		// The outline is on page 1 and the chapter's other items are on page 2.
		assertEquals("编译与运行", title(LessonHost.page(lesson, 1), 1, R.id.title));
		assertEquals("Java讲义", title(LessonHost.page(lesson, 2), 0, R.id.title));
		// Tapping outline row 1 moves the playing position, which then plays on from 40000 ms.
		LessonHost.page(lesson, 1).performItemClick(null, 1, 0);
		LessonHost.playAt("java_intro.mp4", 40000);

		View question = question(lesson);
		((CheckBox) ((ViewGroup) question.findViewById(R.id.layout_qt_options)).getChildAt(0)).setChecked(true);
		question.findViewById(R.id.qt_ok).performClick();
		// The stand-in averages the stored answers to the question: this one (5) and another (0).
		assertEquals("恭喜，你超越平均分3分", ShadowToast.getTextOfLatestToast());
		assertEquals("您回答正确", ((TextView) question.findViewById(R.id.qt_check_info)).getText());

		// Leaving Java简介 for Java变量 reports how far it was played.
		int pos = LessonHost.player.getCurrentPosition() / 1000;
		chapters.performItemClick(null, 2, 0);
		// The report is posted asynchronously, so the newest recent product is polled until it is
		// java_intro.mp4 at that second.
		Waits.until(() -> {
			JSONObject first = LessonHost.post(standIn, "ajGetRecentProducts", "userid", "student1").getJSONArray("value").getJSONObject(0);
			return first.getString("resourceurl").equals("java_intro.mp4") && first.getInt("pos") == pos;
		});
		LessonHost.playAt("java_vars.mp4", 0);
		// Sixty seconds of play run Java变量 on to its end, and the lesson then starts the quiz,
		// productid 104, as answer_page_activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Intent exam = Host.nextStarted(lesson);
		assertEquals(answer_page_activity.class.getName(), exam.getComponent().getClassName());
		assertEquals(104, exam.getIntExtra("productid", 0));
		JSONArray progress = progress();
		// Both records are needed: 101 with type 2 and 103 with type -1.
		assertEquals(true, has(progress, 101, 2) && has(progress, 103, -1));
	}

	/** The answer's post fails (its servlet answers 404) while study progress is still taken. */
	@Test
	public void anAnswerTheServerMissesLeavesTheQuestionUnstudied() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		LessonHost.page(lesson, 0).performItemClick(null, 0, 0);
		LessonHost.playAt("java_intro.mp4", 30000);
		LessonHost.page(lesson, 1).performItemClick(null, 1, 0);
		LessonHost.playAt("java_intro.mp4", 40000);
		View question = question(lesson);
		((CheckBox) ((ViewGroup) question.findViewById(R.id.layout_qt_options)).getChildAt(0)).setChecked(true);
		// The server's servlets map is private, so it is reached by reflection; removing
		// ajSetQuestionAnswer just before the tap leaves the earlier posts working and fails only
		// the answer.
		Field servlets = Server.class.getDeclaredField("servlets");
		servlets.setAccessible(true);
		((Map<?, ?>) servlets.get(standIn.server)).remove("ajSetQuestionAnswer");
		question.findViewById(R.id.qt_ok).performClick();
		// No type 2 record for 101 is stored when the answer post fails.
		assertEquals(false, has(progress(), 101, 2));
	}

	@Test
	public void anUnansweredQuestionHoldsTheLessonAtItsEnd() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		LessonHost.page(lesson, 0).performItemClick(null, 0, 0);
		LessonHost.playAt("java_intro.mp4", 30000);
		// Thirty more seconds play on from 30 s with the path's question still open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("您还需要完成路径里的问题", ShadowToast.getTextOfLatestToast());
		// The lesson starts no next item while the question is unanswered.
		assertNull(shadowOf(lesson).getNextStartedActivity());
		assertEquals(false, has(progress(), 101, 2));
	}

	@Test
	public void aTextChapterOpensTurnBook() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		product_video_activity lesson = LessonHost.open(main, 5, 1);
		LessonHost.page(lesson, 0).performItemClick(null, 0, 0);
		Intent book = Host.nextStarted(lesson);
		assertEquals(TurnBook.class.getName(), book.getComponent().getClassName());
		assertEquals("txt/*", book.getType());
		assertEquals(standIn.base() + "/data/1/res/python_intro.txt", book.getDataString());
	}

	@Test
	public void aProductNameOpensItsTextChapterOnce() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		// Item 1 of shelf 5 starts the lesson; its intent is reused with a productname added.
		SubtypeShelfFrameTest.shelf(main, 5).performItemClick(null, 1, 0);
		Intent intent = Host.nextStarted(main).putExtra("productname", "Python简介");
		// Not made visible, as that idles the looper.
		product_video_activity lesson = Robolectric.buildActivity(product_video_activity.class, intent).create().start().postCreate(null).resume().get();
		// Task by task, so that a page reselecting without end fails here instead of idling forever.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs at most 300 tasks and sleeps 10 ms whenever the queue is empty, so worker threads
		// can post their results in between.
		for (int i = 0; i < 300; i++) {
			if (looper.isIdle()) Thread.sleep(10);
			else looper.runOneTask();
		}
		// What is still queued is dropped, so that the test ends either way.
		lesson.mHandle_Product.removeCallbacksAndMessages(null);
		// Exactly one activity is started: TurnBook first, and then nothing more.
		assertEquals(TurnBook.class.getName(), shadowOf(lesson).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(lesson).getNextStartedActivity());
	}

	@Test
	public void aSubtypeWithoutAttributesTakesATabTap() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		SubtypeShelfFrameTest.shelf(main, 5).performItemClick(null, 1, 0);
		// A subtype with no attributes makes the lesson toast 没有设置目录数据.
		Intent intent = Host.nextStarted(main).putExtra("subtype", "没有的类别");
		product_video_activity lesson = Robolectric.buildActivity(product_video_activity.class, intent).setup().get();
		Waits.until(() -> "没有设置目录数据".equals(ShadowToast.getTextOfLatestToast()));
		lesson.findViewById(R.id.path_title).performClick();
		// Even so, the tap selects the paths tab and its title turns red.
		assertEquals(lesson.getResources().getColor(R.color.red), ((TextView) lesson.findViewById(R.id.path_title)).getCurrentTextColor());
	}

	@Test
	public void aSwipeUpOnTheRightHalfRaisesTheVolumeFromWhereItWas() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		AudioManager audio = (AudioManager) lesson.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		View player = lesson.findViewById(R.id.video_top_layout);
		// Three quarters of the width lies in the right half, where vertical moves change the
		// volume.
		int x = player.getWidth() * 3 / 4, y = player.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down, two 20 px moves upward, then up at the last point; all go through
		// dispatchTouchEvent so the lesson sees the whole gesture.
		lesson.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lesson.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 20, 0));
		lesson.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - 40, 0));
		lesson.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y - 40, 0));
		// 40 px up is a fifth of the 15 steps: 10 + 3.
		assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aWideVideoInFullScreenFitsTheScreenWidth() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		product_video_activity lesson = LessonHost.open(main, 4, 0);
		LessonHost.page(lesson, 0).performItemClick(null, 0, 0);
		LessonHost.playAt("java_intro.mp4", 0);
		LessonHost.fullScreen();
		// The stand-in player reports no picture size; a 16:9 one comes here as from a decoder.
		MediaPlayer player = LessonHost.player;
		((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener")).onVideoSizeChanged(player, 1920, 1080);
		// The landscape screen (470x320) is less wide than 16:9, so the video takes its width.
		assertEquals(lesson.getWindowManager().getDefaultDisplay().getWidth(), lesson.findViewById(R.id.vv).getLayoutParams().width);
	}
}
