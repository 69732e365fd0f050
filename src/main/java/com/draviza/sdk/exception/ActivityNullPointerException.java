package com.draviza.sdk.exception;

/**
 * 传入的 activity 为 null
 */
public class ActivityNullPointerException extends Exception {

    public ActivityNullPointerException(String message) {
        super(message);
    }
}
