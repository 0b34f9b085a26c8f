/*
 * Opens answer_webview_activity for a graded homework id and checks three things: the URL loaded
 * into its WebView, the server page at that URL, and the picture viewer reached through the page's
 * script interface.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.ShowWebImageActivity;
import com.Telbemex.data.WebUtils;
import com.Telbemex.data.ZoomableImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerWebviewActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void loadsTheServersPageOfTheGradedHomework() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		// The header is built from the subtype, which here gives the course title.
		Intent open = new Intent(main, answer_webview_activity.class).putExtra("id", 5003).putExtra("subtype", "Java入门");
		answer_webview_activity web = Host.start(open, answer_webview_activity.class);
		assertEquals("Java入门课程", text(web.getWindow().getDecorView(), R.id.tv_head));
		String url = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The inner page and its query are URL-encoded into name, where %3F, %3D and %26 stand for
		// ?, = and &. It decodes to wa.jsp?ar=5003&appid=1&userid=student1&phone=1.
		assertEquals(standIn.base() + "/servlet/to?name=wa.jsp%3Far%3D5003%26appid%3D1%26userid%3Dstudent1%26phone%3D1&appid=1&mobile=1", url);
		String page = WebUtils.getWebContent(url);
		assertTrue(page, page.contains("<h3>Java预习作业</h3><p>Java入门 总分30 得分18</p>") && page.contains("回答：Sun<br/>得分10"));

		// A tap on a picture of the page, through the interface the page's script calls.
		String picture = standIn.base() + "/data/1/images/present/reading.png";
		((answer_webview_activity.JavascriptInterface) shadowOf((WebView) web.findViewById(R.id.webView1)).getJavascriptInterface("imagelistner")).openImage(picture);
		ShowWebImageActivity shown = Host.follow(web, ShowWebImageActivity.class);
		assertEquals(picture, text(shown.getWindow().getDecorView(), R.id.show_webimage_imagepath_textview));
		// ZoomableImageView keeps its image in a private bitmap field, read here by reflection; it
		// becomes non-null once the picture has loaded.
		Field bitmap = ZoomableImageView.class.getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		Waits.until(() -> bitmap.get(shown.findViewById(R.id.show_webimage_imageview)) != null);
	}
}
