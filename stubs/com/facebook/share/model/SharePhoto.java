// Stand-in for the Facebook Android SDK's com.facebook.share.model.SharePhoto.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {

    private Bitmap bitmap;
    private String caption;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getCaption() {
        return caption;
    }

    public static class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setBitmap(Bitmap bitmap) {
            photo.bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            photo.caption = caption;
            return this;
        }

        /**
         * Same object on every call; Facebook's build() creates a new SharePhoto.
         */
        public SharePhoto build() {
            return photo;
        }
    }
}
