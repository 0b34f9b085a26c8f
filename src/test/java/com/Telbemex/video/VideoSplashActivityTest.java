/*
 * Draws the splash activity's content root into a bitmap the size of that view and checks
 * Robolectric's record of the draw.
 */
package com.Telbemex.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSplashActivityTest {
	@Test
	public void drawsTheSplashOverTheWholeScreen() throws Exception {
		VideoSplashActivity splash = Robolectric.buildActivity(VideoSplashActivity.class).setup().get();
		View back = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap screen = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
		back.draw(new Canvas(screen));
		// ShadowBitmap's description records each draw; the splash drawable must appear at the
		// origin with the view's full height and width, written as floats such as 480.0.
		assertTrue(shadowOf(screen).getDescription().contains("drawable/videosplash at (0.0,0.0) with height="
				+ back.getHeight() + ".0 and width=" + back.getWidth() + ".0"));
	}
}
