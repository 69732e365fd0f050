/*
 * Drives a Facebook share through the SDK twice, first a link with quote and hashtag, then a PNG
 * picture with a caption. Each time it checks what ShareDialog.lastShared received, that event 60
 * was recorded and that the share activity finishes.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.param.SDKParams;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Facebook share of a link and of a picture. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ScreenTestBase {

    private Activity share(SDKParams params) throws Exception {
        // A FragmentActivity hosts startSocialActivity; the intent it starts is then used to build
        // BbgSocialActivity by hand, because Robolectric only records the start.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DraviZaSdk.defaultSdk().startSocialActivity(host, params);
        return Robolectric.buildActivity(BbgSocialActivity.class, nextStarted(host)).setup().get();
    }

    @Test
    public void shareLinkThenPicture() throws Exception {
        Activity activity = share(new SDKParams().put("share_content_url", "https://game.example/event")
                .put("share_quote", "一起來玩").put("share_tag", "#draviza"));
        ShareLinkContent link = (ShareLinkContent) ShareDialog.lastShared;
        assertEquals("https://game.example/event", link.getContentUrl().toString());
        assertEquals("一起來玩", link.getQuote());
        assertEquals("#draviza", link.getShareHashtag().getHashtag());
        // One share publishes exactly one event 60, which ScreenTestBase records without its post
        // id.
        assertEquals("[60]", events.toString());
        assertTrue(activity.isFinishing());

        // A real 4×4 PNG is written to the cache directory so share_picture_path names a decodable
        // file.
        File picture = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = share(new SDKParams().put("share_picture_path", picture.getPath()).put("share_quote", "我的戰績"));
        SharePhotoContent photo = (SharePhotoContent) ShareDialog.lastShared;
        assertEquals("我的戰績", photo.getPhotos().get(0).getCaption());
        assertTrue(photo.getPhotos().get(0).getBitmap() != null);
        // The second share adds a second 60 to the same list.
        assertEquals("[60, 60]", events.toString());
        assertTrue(activity.isFinishing());
    }
}
