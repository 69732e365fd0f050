/*
 * Result subclass adding only EndIdx, which is 0 until set.
 */
package com.tortatix.show.sdk.model;

/**
 * 弹幕, EndIdx 为下次拉取的起始位置
 */
public class Barrage extends Result {

    long EndIdx;

    public long getEndIdx() {
        return EndIdx;
    }
}
