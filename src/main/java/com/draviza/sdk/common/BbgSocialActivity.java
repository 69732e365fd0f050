/*
 * Shows the Facebook share dialog once from onCreate, sharing a photo when share_picture_path is
 * non-empty and a link otherwise, and closes itself when the dialog reports back. The outcome is
 * published on EventPublisher as event 60, 61 or 62, which DraviZaAgent passes on to Unity. The
 * callback only fires because onActivityResult forwards to the CallbackManager.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Facebook 分享：分享链接或一张图片，结束后关闭
 * <p>
 * intent extra "sdk_params" 的键：
 * <ul>
 * <li>share_content_url：分享的链接</li>
 * <li>share_picture_path：图片的本地路径；不为空时分享图片，否则分享链接</li>
 * <li>share_quote：描述（链接的引言，图片的说明）</li>
 * <li>share_tag：标签，如 "#draviza"</li>
 * </ul>
 * 结果事件：60 分享成功（post id），61 取消，62 失败（错误信息）
 */
public class BbgSocialActivity extends BaseActivity {

    /**
     * Created in onCreate; it has to exist when the dialog returns, since onActivityResult hands
     * every result to it.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);
        // Registered before show; each outcome publishes its event and then finishes, so the
        // activity lasts for exactly one share.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // The post id goes out as the payload of event 60, but DraviZaAgent's handler
                // takes no argument and sends only share:result=0.
                EventPublisher.instance().publish(60, result.getPostId());
                finish();
            }

            @Override
            public void onCancel() {
                EventPublisher.instance().publish(61);
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                EventPublisher.instance().publish(62, error.getMessage());
                finish();
            }
        });

        // Each key is read with "" as its fallback value.
        String quote = sdkParams.get("share_quote", "");
        ShareHashtag hashtag = new ShareHashtag.Builder().setHashtag(sdkParams.get("share_tag", "")).build();
        String picturePath = sdkParams.get("share_picture_path", "");
        // An empty path selects the link share; any other value is decoded as a file, even when
        // share_content_url is also set.
        if ("".equals(picturePath)) {
            shareDialog.show(new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(sdkParams.get("share_content_url", "")))
                    .setQuote(quote)
                    .setShareHashtag(hashtag)
                    .build());
        } else {
            // In this branch the quote becomes the photo caption; in the link branch it is the
            // share quote.
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(BitmapFactory.decodeFile(picturePath))
                    .setCaption(quote)
                    .build();
            shareDialog.show(new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .setShareHashtag(hashtag)
                    .build());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
