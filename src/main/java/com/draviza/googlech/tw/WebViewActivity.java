/*
 * A Dialog that shows one URL in a JavaScript-enabled WebView created in onCreate; the plain
 * WebViewClient keeps link navigation inside the dialog.
 */
package com.draviza.googlech.tw;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页弹窗：一个装着 WebView 的 Dialog，页面内的跳转留在弹窗里
 */
public class WebViewActivity extends Dialog {
	private Context mContext;
	private String mUrl;

	public WebViewActivity(Context context) {
		super(context);
	}

	// 只记下地址；WebView 在 show() 时创建，调用方在 setData 之后还要 requestWindowFeature
	public void setData(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the context from setData, not the dialog's own, so setData must run before show.
		WebView webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(mUrl);
	}
}
