/*
 * Shows one course as a server page in a WebView and opens tapped images in a native viewer.
 * onCreate reads the course extras, builds a request routed through the server's "/servlet/to"
 * endpoint, loads it, and registers both the "imagelistner" JavaScript bridge and MyWebViewClient.
 * After each page finishes, the client injects script that makes every img call
 * JavascriptInterface.openImage, which starts ShowWebImageActivity. The back key asks ExitForBack
 * to confirm; a confirming result (1090) reaches close(), which loads a blank page and then
 * finishes.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ShowWebImageActivity;
import com.Telbemex.data.Utils;

import java.net.URLEncoder;

//浏览课程
@SuppressLint("SetJavaScriptEnabled")
public class answer_webview_activity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
	 * destroying an older instance cannot clear a newer one; setScreen reads it.
	 */
	public static Context context;
	private Uri mUri;
	private AndbookApp app = null;
	private int id = 0;
	int t = 0;
	int pp_type = 0;
	int screenWidth = 0;

	WebView webView = null;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_webview);
		context = this;

		app = (AndbookApp) getApplicationContext();
		initHead();

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();

		Intent intent = getIntent();
		try {
			// A missing extras bundle throws here; the catch below logs and returns before the
			// WebView is set up, so nothing is loaded.
			id = intent.getExtras().getInt("id", 0); // 课程id
			t = intent.getExtras().getInt("t", 0); // 0
			pp_type = intent.getExtras().getInt("pp_type", 0); // 0 ,1
			String subtype = intent.getExtras().getString("subtype");

			tv_head.setText((subtype)+"课程");

			btn_leftTop.setVisibility(View.VISIBLE);
			btn_leftTop.setText("返回");
			btn_leftTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Same steps as close(): the WebView is sent to the server's blank page before
					// the activity finishes.
					if (webView != null)
						webView.loadUrl( app.getNETWORK() + "/m/page-blank.html");
					finish();
				}
			});

			// getInt defaults to 0, so a missing id and an explicit 0 are both rejected; returning
			// here leaves webView null, and the back button then only finishes.
			if (id == 0 || subtype==null) {
				C.showToast(this, "传递类别参数有错误，无法显示课程");
				return;
			}
		} catch (Exception e) {
			Utils.log("uri is error : " + mUri);
			return;
		}

		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);

		// web viewer
		String reqParam = "";
		// pp_type 0 targets wa.jsp with ar=id, and any other value targets wr_frame.jsp with
		// tp=id; a nonzero t appends "&t=1". Example: pp_type=1, t=0, id=5 gives
		// "wr_frame.jsp?tp=5&appid=…&userid=…&phone=1".
		if (pp_type == 0)
			if (t == 0)
				reqParam = "wa.jsp?ar=" + id + "&appid="
						+ Config.andUser.getAppid() + "&userid="
						+ Config.andUser.getUserid() + "&phone=1";
			else
				reqParam = "wa.jsp?ar=" + id + "&appid="
						+ Config.andUser.getAppid() + "&userid="
						+ Config.andUser.getUserid() + "&phone=1&t=1";
		else if (t == 0)
			reqParam = "wr_frame.jsp?tp=" + id + "&appid="
					+ Config.andUser.getAppid() + "&userid="
					+ Config.andUser.getUserid() + "&phone=1";
		else
			reqParam = "wr_frame.jsp?tp=" + id + "&appid="
					+ Config.andUser.getAppid() + "&userid="
					+ Config.andUser.getUserid() + "&phone=1&t=1";
		// reqParam is URL-encoded into the single "name" value, so its own "?" and "&" are not
		// read as parameters of the outer request.
		webView.loadUrl(app.getNETWORK() + "/servlet/to?name="
				+ URLEncoder.encode(reqParam) + "&appid="
				+ Config.andUser.getAppid() + "&mobile=1");

		// JavascriptInterface是我们自己定义的供Javascript调用的类
		// “imagelistner”是我们在Javascript调用自定义接口时的一个约定名称
		webView.addJavascriptInterface(new JavascriptInterface(
				answer_webview_activity.this), "imagelistner");
		// 如果不设置WebViewClient，请求会跳转系统浏览器
		webView.setWebViewClient(new MyWebViewClient());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		if (context == this)
			context = null;
		super.onDestroy();
	}

	// 注入js函数监听
	private void addImageClickListner() {
		// 这段js函数的功能就是，遍历所有的img节点，并添加onclick函数，在点击的时候调用本地接口传递url过去
		// window.imagelistner对应addJavascriptInterface中的“imagelistner”，openImage是JavascriptInterface中定义的方法名称
		webView.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.imagelistner.openImage(this.src);      }  }})()");
	}

	/**
	 * 根据课程的文档类型来设置屏幕方向
	 * 
	 */
	public void setScreen() {
		// Relies on the static context, so it needs a live instance; ppt and movie switch portrait
		// to landscape, and every other type switches landscape to portrait.
		CacheProduct cp = CacheProduct.getCacheProduct(context, id);
		String doctype = cp.getDOCTYPE().trim().toLowerCase();
		doctype = Constant.getDocType(doctype);
		if ((doctype.equals("ppt") || doctype.equals("movie"))
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// ppt、movie竖屏时改为横屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {// 其它情况横屏时改为竖屏
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)// 横屏
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * 新建一个类继承自WebViewClient ，用于与js交互时用到
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only http or https links on the same host and port as the configured server stay in
			// this WebView; any other link is offered to another app through ACTION_VIEW, and a
			// failure there is only logged.
			if (isNetworkUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					Utils.log("can not open url : " + url);
				}
			}
			// Returning true means the WebView never navigates by itself; each load above is
			// explicit.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			// html加载完成之后，添加监听图片的点击js函数
			addImageClickListner();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

		}

	}

	// インタフェースのHTMLから呼ばれる場合、
	// Androidのバージョン4.2以降、@JavascriptInterfaceをつけること
	public class JavascriptInterface {

		/**
		 * The activity passed in at registration; it is used to start the image viewer.
		 */
		private Context context;

		/** Instantiate the interface and set the context */
		public JavascriptInterface(Context c) {
			context = c;
		}

		/**
		 * 点击图片时，将图片的url再传递给图片浏览页面，进行处理
		 * 
		 * @param img
		 */
		@android.webkit.JavascriptInterface
		public void openImage(String img) {
			// Called by page script on the WebView's bridge thread, not the UI thread.
			System.out.println(img);
			// 点击图片， 进入图片浏览页面
			Intent intent = new Intent();
			intent.putExtra("image", img);
			intent.setClass(context, ShowWebImageActivity.class);
			context.startActivity(intent);
			System.out.println(img);
		}

	}

	private boolean isNetworkUrl(String url) {
		// Returns false when the URL or the configured server address is missing.
		if (url == null || app == null || app.getNETWORK() == null)
			return false;
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(app.getNETWORK());
		String scheme = target.getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				&& target.getHost() != null
				&& target.getHost().equalsIgnoreCase(base.getHost())
				&& target.getPort() == base.getPort();
	}

	void close() {
		if (webView != null)
			webView.loadUrl( app.getNETWORK() + "/m/page-blank.html");
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ExitForBack is started with request code 1090 and an rtnCode extra of 1090; only a
		// non-null result carrying that same code closes the page.
		if (1090 == requestCode && 1090 == resultCode && data != null) {
			close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		// Back is always consumed here and never reaches the default handling; leaving depends on
		// the confirmation result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.setClass(this, ExitForBack.class);
			i.putExtra("rtnCode", 1090);
			startActivityForResult(i, 1090);
			rtn = true;
		} else { // 如果是其他的KEY，就调用 系统自的处理方式
			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;

	}
}
