/*
 * Checked exception carrying only a message, with no cause or code.
 */
package com.tortatix.show.sdk.exception;

/**
 * 没有艺人(房间或音频地址为空)
 */
public class NoArtistException extends Exception {
    public NoArtistException(String message) {
        super(message);
    }
}
