// Stand-in for the Facebook Android SDK's com.facebook.share.model.ShareHashtag.
package com.facebook.share.model;

public class ShareHashtag {

    private String hashtag;

    public String getHashtag() {
        return hashtag;
    }

    public static class Builder {
        private final ShareHashtag shareHashtag = new ShareHashtag();

        public Builder setHashtag(String hashtag) {
            shareHashtag.hashtag = hashtag;
            return this;
        }

        /**
         * Returns the builder's own object; Facebook's build() creates a new one.
         */
        public ShareHashtag build() {
            return shareHashtag;
        }
    }
}
