package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.News;

import java.util.ArrayList;

/**
 * Shows the cached news item at the position given by the data Uri (content://news?position=N):
 * an item with a key opens the server's page for that notice (m/mn.jsp), any other item is shown
 * from its cached text.
 */
public class news_webview_activity extends BaseActivity {

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_webview);
		initHead();
		tv_head.setText("新闻");
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		News news = null;
		Uri uri = getIntent().getData();
		try {
			int position = Integer.parseInt(uri.getQueryParameter("position"));
			ArrayList<News> feed = News.getCacheNews(this);
			news = feed.get(position);
		} catch (Exception e) {
			C.showToast(this, "没有新闻信息");
			return;
		}

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (news.getKey() != null && news.getKey().length() > 0) {
			AndbookApp app = (AndbookApp) getApplicationContext();
			webView.loadUrl(app.getURL("m/mn.jsp?id=" + news.getKey() + "&appid="
					+ app.getAppid() + "&mini=1"));
		} else {
			webView.loadDataWithBaseURL(null, news.getHtml(), "text/html", "utf-8", null);
		}
	}
}
