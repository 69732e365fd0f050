// Stand-in for the Facebook Android SDK's com.facebook.share.widget.ShareDialog.
// No Facebook here: show() prints what it shares, keeps it in lastShared and reports success at once.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static ShareContent lastShared;

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        lastShared = content;
        String what = content instanceof ShareLinkContent ? "link " + ((ShareLinkContent) content).getContentUrl() : "photo";
        System.out.println("FacebookShare " + what + " " + content.getShareHashtag().getHashtag());
        if (callback != null) {
            callback.onSuccess(new Sharer.Result(String.valueOf(System.currentTimeMillis())));
        }
    }
}
