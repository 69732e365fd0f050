/*
 * Player contract: start takes a URL and may throw NoArtistException or IOException, while resume,
 * pause, stop and isPlaying take no arguments.
 */
package com.tortatix.show.sdk.play;

import com.tortatix.show.sdk.exception.NoArtistException;

import java.io.IOException;

/**
 * 音频播放
 */
public interface IShowPlay {
    void start(String url) throws NoArtistException, IOException;

    void resume();

    void pause();

    void stop();

    boolean isPlaying();
}
