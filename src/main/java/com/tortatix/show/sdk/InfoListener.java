package com.tortatix.show.sdk;

/**
 * 信息回调, what 为信息码(见 ShowSDK173), objects 为附带数据
 */
public interface InfoListener {
    void onInfo(int what, Object... objects);
}
