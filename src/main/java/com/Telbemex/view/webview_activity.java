package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;

/**
 * Shows the web page named by the intent's data Uri (started with setDataAndType(url, "html/*")).
 * Links open in the same view.
 */
public class webview_activity extends BaseActivity {

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_webview);
		Uri uri = getIntent().getData();
		if (uri == null) {
			C.showToast(this, "没有网页地址，无法打开");
			finish();
			return;
		}
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(uri.toString());
	}
}
