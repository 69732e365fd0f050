// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer: no decoding; prepareAsync
// answers onPrepared, start answers MEDIA_INFO_AUDIO_RENDERING_START, both on the main looper.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Plays nothing, unlike ijkplayer's native decoder: state is just a playing flag and the data
 * source, and release removes any posted callbacks still waiting on the main looper.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int IJK_LOG_DEBUG = 3;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDataSource;
    private boolean mPlaying;
    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;

    public static void native_setLogLevel(int level) {
    }

    /**
     * Options are ignored here, unlike ijkplayer, which hands them to its native player.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    @Override
    public void setDataSource(String path) {
        mDataSource = path;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void start() {
        mPlaying = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnInfoListener != null) mOnInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_AUDIO_RENDERING_START, 0);
            }
        });
    }

    @Override
    public void pause() {
        mPlaying = false;
    }

    @Override
    public void stop() {
        mPlaying = false;
    }

    @Override
    public void release() {
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void reset() {
        mPlaying = false;
        mDataSource = null;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
