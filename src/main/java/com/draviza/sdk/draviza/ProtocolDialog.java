/*
 * Shows the service agreement page from PrefStore in a WebView inside an alert dialog whose only
 * button, OK, just closes it.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

import com.draviza.sdk.util.PrefStore;

/**
 * 用户协议：显示初始化时保存的服务协议网址
 */
public class ProtocolDialog {

    public void showUserProtocol(Activity activity) {
        WebView webView = new WebView(activity);
        webView.loadUrl(PrefStore.getServiceAgreementUrl(activity));
        new AlertDialog.Builder(activity)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
