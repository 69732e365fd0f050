/*
 * Result subclass with one Data payload; toString renders the object as JSON through JsonUtil.
 */
package com.tortatix.show.sdk.model;

import com.tortatix.show.sdk.utils.JsonUtil;

/**
 * 主播信息
 */
public class Artist extends Result {

    ArtistData Data;

    public ArtistData getData() {
        return Data;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
