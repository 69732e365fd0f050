package com.tortatix.show.sdk.exception;

/**
 * 未登录(gameId, uuid 或 sid 为空)
 */
public class NoLoginExcpetion extends Exception {
    public NoLoginExcpetion(String message) {
        super(message);
    }
}
