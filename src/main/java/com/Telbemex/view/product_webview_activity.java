/*
 * Checks the two extras, sets the title, and loads the type's page into a WebView with JavaScript
 * on. Links stay inside the view because a plain WebViewClient handles them.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;

/**
 * The web page of one course type: extras "tp" (the subtype id) and "subtype" (its name, shown as
 * the title). It loads the server's m/subtype.html for that type.
 */
public class product_webview_activity extends BaseActivity {

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_webview);
		initHead();
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_rightTop.setVisibility(View.INVISIBLE);

		// A missing "tp" reads as 0, so missing and zero ids are both refused; the screen then
		// shows no title and no page.
		int tp = getIntent().getIntExtra("tp", 0);
		String subtype = getIntent().getStringExtra("subtype");
		if (tp == 0 || subtype == null) {
			C.showToast(this, "传递类别参数有错误，无法显示课程");
			return;
		}
		tv_head.setText(subtype);

		AndbookApp app = (AndbookApp) getApplicationContext();
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// With tp 7, the path is URL_SUBTYPE1 + "?tp=7&appid=<app id>&mobile=1", which app.getURL
		// turns into the full address.
		webView.loadUrl(app.getURL(Constant.URL_SUBTYPE1 + "?tp=" + tp + "&appid="
				+ app.getAppid() + "&mobile=1"));
	}
}
