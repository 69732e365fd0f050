/*
 * Plays a stream URL through an ijkplayer instance behind IShowPlay. start builds a new player for
 * each URL, attaches the four listeners below and prepares it asynchronously; the prepared
 * callback then starts playback. mCurrentState follows the player's lifecycle and decides whether
 * resume, pause and isPlaying touch the player at all. Events are reported to ShowHelper as
 * numeric info codes, and completion and errors also go to an optional OnPlayStatusListener.
 * Without such a listener, completion calls start again on the same data source.
 */
package com.tortatix.show.sdk.play;

import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import com.tortatix.show.sdk.ShowHelper;
import com.tortatix.show.sdk.exception.NoArtistException;
import com.tortatix.show.sdk.utils.LogUtil;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static com.tortatix.show.sdk.utils.Constants.TAG;

public class IjkShowPlay implements IShowPlay {
    /**
     * Lifecycle values for mCurrentState. isInPlaybackState rejects ERROR, IDLE and PREPARING, so
     * only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED let calls reach the player.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /**
     * Reset to 0 when a stream becomes prepared and when stop runs.
     */
    long mTimes = 0;
    /**
     * The current player. start replaces it and stop sets it to null, so null means nothing is
     * loaded.
     */
    IMediaPlayer mMediaPlayer;
    Uri mUri;
    OnPlayStatusListener mPlayStatusListener;
    private int mCurrentState = STATE_IDLE;
    /**
     * Runs when prepareAsync finishes. PREPARED must be set before the check, otherwise
     * isInPlaybackState would still see PREPARING. Because createPlayer turns start-on-prepared
     * off, nothing would then start playback.
     */
    IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            if (isInPlaybackState()) {
                mMediaPlayer.start();
            }
            mTimes = 0;
        }
    };
    /**
     * The state requested by resume and pause, kept apart from the player's actual state.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * Logs every info event. Only buffering start, buffering end and the first audio or video
     * render are also forwarded to ShowHelper as codes. Returning true marks each event as
     * handled.
     */
    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            switch (arg1) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    LogUtil.e(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    ShowHelper.postInfo(4004);
                    LogUtil.e(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    ShowHelper.postInfo(1009);
                    LogUtil.e(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    ShowHelper.postInfo(4002);
                    LogUtil.e(TAG, "MEDIA_INFO_BUFFERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    LogUtil.e(TAG, "MEDIA_INFO_BUFFERING_END:");
                    ShowHelper.postInfo(4003);
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    LogUtil.e(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + arg2);
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    LogUtil.e(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    LogUtil.e(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    LogUtil.e(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    LogUtil.e(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    LogUtil.e(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    LogUtil.e(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + arg2);
                    break;
                default: {
                    LogUtil.e(TAG, arg1 + "," + arg2);
                    break;
                }
            }
            return true;
        }
    };
    /**
     * At the end of a stream it posts a completion code. If no status listener is set, it calls
     * start with the player's own data source, which releases and rebuilds the player; any failure
     * there is only printed.
     */
    private IMediaPlayer.OnCompletionListener mCompletionListener =
            new IMediaPlayer.OnCompletionListener() {
                public void onCompletion(IMediaPlayer mp) {
                    LogUtil.e(TAG, "onCompletion!!!!");
                    ShowHelper.postInfo(4001);
                    if (mPlayStatusListener != null) {
                        mPlayStatusListener.onComplete();
                    } else {
                        try {
                            start(mMediaPlayer.getDataSource());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
    /**
     * Sets ERROR, which stops resume, pause and isPlaying from reaching the player until start
     * builds a new one. It then notifies the status listener if there is one. Returning true
     * reports the error as handled.
     */
    private IMediaPlayer.OnErrorListener mErrorListener =
            new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
                    ShowHelper.postInfo(1011);
                    LogUtil.e(TAG, "Error: " + framework_err + "," + impl_err);
                    mCurrentState = STATE_ERROR;
                    if (mPlayStatusListener != null) {
                        mPlayStatusListener.onError();
                    }
                    return true;
                }
            };

    /**
     * A null or empty URL throws NoArtistException before the current player is touched. The
     * previous player is reset and released first, so only one instance exists at a time. A setup
     * exception is routed through mErrorListener as an unknown error. An UnsatisfiedLinkError,
     * such as a missing native library, sets ERROR and posts its own code without calling the
     * status listener.
     */
    @Override
    public void start(String url) throws NoArtistException, IOException {
        if (TextUtils.isEmpty(url)) {
            throw new NoArtistException("url");
        }
        mUri = Uri.parse(url);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        try {
            mMediaPlayer = createPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setDataSource(mUri.toString());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // PREPARING keeps resume and pause away from the player until the prepared callback
            // moves the state on.
            mCurrentState = STATE_PREPARING;
            ShowHelper.postInfo(1008, url);
        } catch (Exception ex) {
            LogUtil.e("liang", "Unable to open content: " + mUri + ex.getMessage());
            mCurrentState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (UnsatisfiedLinkError error) {
            LogUtil.e("liang", "UnsatisfiedLinkError:" + error.getMessage());
            mCurrentState = STATE_ERROR;
            ShowHelper.postInfo(5000);
        }
    }

    @Override
    public void resume() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
            mTargetState = STATE_PAUSED;
        }
    }

    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mTimes = 0;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            ShowHelper.postInfo(1010);
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    private boolean isInPlaybackState() {
        return (mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING);
    }

    /**
     * Builds the player only when mUri is set and returns null otherwise, so start must assign
     * mUri before calling it. The options read the input as FLV and use MediaCodec decoding with
     * OpenSL ES off. Video decoding stays enabled but display is off. The player drops late
     * frames, buffers no packets, and waits for 5 frames before starting.
     */
    public IMediaPlayer createPlayer() {
        IjkMediaPlayer ijkMediaPlayer = null;
        if (mUri != null) {
            ijkMediaPlayer = new IjkMediaPlayer();
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "opensles", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "framedrop", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "start-on-prepared", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "iformat", "flv");
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "vn", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "nodisp", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "packet-buffering", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "min-frames", 5);

            // 2s
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "analyzeduration", "2000000");
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "fflags", "nobuffer");
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "probesize", 4096);

            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "http-detect-range-support", 0);

            // 48: 对所有帧跳过环路滤波
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,
                    "skip_loop_filter", 48);
        }
        return ijkMediaPlayer;
    }

    /**
     * Passing null brings back the automatic restart on completion.
     */
    public void setOnPlayStatusListener(OnPlayStatusListener listener) {
        mPlayStatusListener = listener;
    }

    /**
     * Receives callbacks from the completion and error listeners. An UnsatisfiedLinkError in start
     * never reaches onError.
     */
    public interface OnPlayStatusListener {
        void onComplete();

        void onError();
    }
}
