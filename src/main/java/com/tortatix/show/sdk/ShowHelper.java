/*
 * Wraps a remote live-show service behind one process-wide instance: callers log in, load a room,
 * stream its audio, and then use chat, gifts and a barrage feed. Each public flow goes through the
 * inner ShowHttp, which checks its session fields (gameId, sid, uuid, roomId, subRoomId) before
 * calling HttpUtils. It stores the returned login and artist data back into those same fields,
 * where later calls read them. A successful room load starts playback, then the heartbeat and
 * artist-check timers of ShowKeepAlive, and the barrage poll when it is enabled; release stops all
 * of them. Timer threads never call the service directly but post runnables to a Handler, and
 * progress is reported as numeric codes through the static postInfo.
 */
package com.tortatix.show.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tortatix.show.sdk.exception.NoArtistException;
import com.tortatix.show.sdk.exception.NoLoginExcpetion;
import com.tortatix.show.sdk.http.HttpCallBackListener;
import com.tortatix.show.sdk.http.HttpUtils;
import com.tortatix.show.sdk.model.Artist;
import com.tortatix.show.sdk.model.Barrage;
import com.tortatix.show.sdk.model.LoginInfo;
import com.tortatix.show.sdk.model.Result;
import com.tortatix.show.sdk.model.Rooms;
import com.tortatix.show.sdk.play.IjkShowPlay;
import com.tortatix.show.sdk.utils.JsonUtil;
import com.tortatix.show.sdk.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 单例模式
 */
public class ShowHelper {
	
	/**
	 * Bound to the main looper, so barrage requests posted by the background Timer thread run on
	 * the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created on the first getInstance call and never replaced, so postInfo and every caller share
	 * this one object and its session state.
	 */
	private static ShowHelper mInstance;
	
	/**
	 * Stays null when the first getInstance call passes a null context; login caching is then
	 * skipped for the life of the process, because later calls never create it.
	 */
	private SharedPreferences mSP;
	private ShowHttp mHttp = new ShowHttp();
	private ShowKeepAlive mKeepAlive = new ShowKeepAlive();
	private IjkShowPlay mPlay = new IjkShowPlay();
	/**
	 * Set to true only after play() returns without throwing in getSingleRoomInfo, and cleared by
	 * release and by the final heartbeat timeout. Both loadBarrage and getSingleRoomInfo read it
	 * to decide whether a session is running.
	 */
	private boolean hasRequestPlayed;
    /**
     * The caller's barrage preference, applied when playback starts or at once if a session is
     * already running.
     */
    private boolean loadBarrage;
    /**
     * Guards getBarrage so a slow request is not overlapped by the next 5-second tick; it is reset
     * in both response callbacks.
     */
    private boolean isLoadingBarrage;

    private Timer mGetBarrageTimer;
    /**
     * Index passed to the barrage request; it advances to the reply's end index so each poll asks
     * only for newer entries, and it is reset to 0 when polling stops.
     */
    private long mBarrageIdx;

    private InfoListener mInfoListener;
	
	/**
	 * 通过 getInstance 获取实例
	 */
	private ShowHelper(Context context){
		// The context is read only on this first construction; later getInstance calls ignore the
		// context they pass.
		if(context != null){
			mSP = context.getSharedPreferences("173sdk", Context.MODE_PRIVATE);
		}
		// Registered once here so that completion or error of any later stream triggers a status
		// check and replay.
		setPlayStatusListener();
	}
	
	/**
	 * Synchronized, so two threads racing on the first call still get a single instance.
	 */
	public static synchronized ShowHelper getInstance(Context context){
		if (mInstance == null) {
			mInstance = new ShowHelper(context);
		}
		return mInstance;
	}

    /**
     * Static so the inner classes and timer callbacks can report without a reference to the
     * instance. Before getInstance has run, or while no listener is set, the code is only logged
     * and then dropped.
     */
    public static void postInfo(int what, Object... message){
        LogUtil.e("173", "postInfo:" + what);
        if (mInstance != null && mInstance.mInfoListener != null) {
            mInstance.mInfoListener.onInfo(what, message);
        }
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    /**
     * 登入
     * 拉取主播
     * 	  成功 请求流  		  失败 结束流程
     * 开始保持心跳
     * 开始定时检查主播在不在房间,不在 结束流程,有变化 重新开始流程
     *
     * gameId
     * 用户唯一标示 account
     * nick
     * @param callBackListener
     */
    public void doStart(String gameId, String account, String nick, final HttpCallBackListener<String> callBackListener){
		// A null callback makes the whole call a no-op; nothing is logged in or played.
		if (callBackListener != null) {
			if(TextUtils.isEmpty(gameId)){
				callBackListener.fail(-1, new Throwable("wrong parameter : gameId must not be empty!"));
			} else if(TextUtils.isEmpty(account)){
				callBackListener.fail(-1, new Throwable("wrong parameter : account must not be empty!"));
			} else {
				// Login comes first because getSingleRoomInfo and ShowHttp.getInfo need the sid
				// and uuid that login stores. The null roomId lets the service choose the room.
				doLogin(gameId, account, nick, new HttpCallBackListener<LoginInfo>() {
					@Override
					public void success(LoginInfo result) {
						getSingleRoomInfo(null, callBackListener);
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						callBackListener.fail(statusCode, ex);
					}
				});
			}
		}
	}

    /**
     * 登入
     * 获取房间列表
     * gameId
     * account 用户唯一标识
     * nick
     * @param callBackListener
     */
    public void getRoomList(String gameId, String account, String nick, final HttpCallBackListener<Rooms> callBackListener){
		// The same guard order as doStart: empty gameId is reported before empty account, both
		// with code -1.
		if (callBackListener != null) {
			if(TextUtils.isEmpty(gameId)){
				callBackListener.fail(-1, new Throwable("wrong parameter : gameId must not be empty!"));
			} else if(TextUtils.isEmpty(account)){
				callBackListener.fail(-1, new Throwable("wrong parameter : account must not be empty!"));
			} else {
				doLogin(gameId, account, nick, new HttpCallBackListener<LoginInfo>() {
					@Override
					public void success(LoginInfo result) {
						mHttp.getRoomList(callBackListener);
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						callBackListener.fail(statusCode, ex);
					}
				});
			}
		}
	}

    /**
     * 拉取单个房间流
	 * roomId
     * @param callBackListener
     */
    public void doStartByRoomId(String roomId, final HttpCallBackListener<String> callBackListener){
		// No login happens here, so this relies on an earlier doStart, getRoomList or doLogin
		// having filled sid and uuid; otherwise getInfo fails with NoLoginExcpetion.
		if(callBackListener != null){
			if (TextUtils.isEmpty(roomId)) {
				callBackListener.fail(-1, new Throwable("wrong parameter : roomId must not be empty!"));
			} else {
				getSingleRoomInfo(roomId, callBackListener);
			}
		}
	}

	private void getSingleRoomInfo(String roomId,
			final HttpCallBackListener<String> callBackListener) {
		// A previous session is released first, so its timers, player and barrage poll are not
		// left running beside the new one.
		if(hasRequestPlayed){
			doStop();
		}
		getInfo(roomId, new HttpCallBackListener<Artist>() {
			@Override
			public void success(Artist result) {
		    	// Exceptions from the playback steps go to the callback's fail path: code -3 for
		    	// NoArtistException and -2 for anything else.
		    	try{
					onSuccess();
				} catch (NoArtistException e) {
					e.printStackTrace();
					callBackListener.fail(-3, e);
				} catch (Exception e){
					e.printStackTrace();
					callBackListener.fail(-2, e);
				}
			}

			private void onSuccess() throws Exception{
				// Playback starts before the flag is set, so if play() throws, hasRequestPlayed
				// stays false and neither the barrage poll nor the heartbeat is started.
				play();
				hasRequestPlayed = true;
				checkIsLoadBarrage(loadBarrage);
				ShowHelper.OnKeepAliveTimeoutListener listener = new ShowHelper.OnKeepAliveTimeoutListener() {
					@Override
					public void onTimeout(int times) {
					}
					
					@Override
					public void onTimeoutEnd() {
						checkIsLoadBarrage(false);
					}
				};
				// The return value is ignored; when roomId, uuid or sid is empty, startKeepTask
				// starts nothing and the caller still gets success.
				startKeepTask(listener);
				// The caller receives the stream URL that getInfo just stored in mHttp.
				callBackListener.success(mHttp.audioUrl);
			}

			@Override
			public void fail(int statusCode, Throwable ex) {
				callBackListener.fail(statusCode, ex);
			}
		});
	}

    /**
     * 获取直播列表
     * gameId
     * account 用户唯一标识
     * nick
     * @param callBackListener
     */
    public void getSchedule(String gameId, String account, String nick, final HttpCallBackListener<String> callBackListener){
		if (callBackListener != null) {
			if(TextUtils.isEmpty(gameId)){
				callBackListener.fail(-1, new Throwable("wrong parameter : gameId must not be empty!"));
			} else if(TextUtils.isEmpty(account)){
				callBackListener.fail(-1, new Throwable("wrong parameter : account must not be empty!"));
			} else {
				doLogin(gameId, account, nick, new HttpCallBackListener<LoginInfo>() {
					@Override
					public void success(LoginInfo result) {
						mHttp.getSchedule(callBackListener);
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						callBackListener.fail(statusCode, ex);
					}
				});
			}
		}
	}

	/**
	 * 停止获取播放
	 */
	public void doStop(){
		// Same effect as release; it is kept as a separate public entry point.
		release();
	}

    /**
     * Delegates to ShowHttp, which may answer from the cached login without any network call.
     */
    public void doLogin(String gameId, String account, String nick, final HttpCallBackListener<LoginInfo> listener){
        mHttp.doLogin(gameId, account, nick, listener);
    }

    public boolean isLogin(){
        return mHttp.isLogin();
    }

    /**
     * 拉取主播信息
     * @param listener
     */
    public void getInfo(HttpCallBackListener<Artist> listener){
        // The null room id is forwarded as is; the service then decides which room's artist to
        // return.
        mHttp.getInfo(null, listener);
    }

    /**
     * 拉取主播信息
     * @param listener
     */
    public void getInfo(String roomId, HttpCallBackListener<Artist> listener){
        mHttp.getInfo(roomId, listener);
    }
    /**
     * 发送聊天信息
     * word 聊天信息
     * @param listener
     */
    public void sendChat(String word, HttpCallBackListener<Result> listener){
        mHttp.sendChat(word, listener);
    }

    /**
     * 赠送礼物
     * playerName 玩家名
     * giftName 礼物名(100个花)
     * giftCount 数量
     * plat 平台
     * serviceName 区服
     * playerMessage 玩家留言
     * giftId 礼物ID（100个花就传100）
     * @param listener
     */
    public void sendGift(String playerName, String giftName, String giftCount, String plat, String serviceName, String playerMessage, String giftId, HttpCallBackListener<Result> listener){
        // The overload without a signature passes a null sign to ShowHttp.
        mHttp.sendGift(playerName, giftName, giftCount, plat, serviceName, playerMessage, giftId, null, listener);
    }

    /**
     * 赠送礼物
     * playerName 玩家名
     * giftName 礼物名(100个花)
     * giftCount 数量
     * plat 平台
     * serviceName 区服
     * playerMessage 玩家留言
     * giftId 礼物ID（100个花就传100）
     * sign 签名
     * @param listener
     */
    public void sendGift(String playerName, String giftName, String giftCount, String plat, String serviceName, String playerMessage, String giftId, String sign, HttpCallBackListener<Result> listener){
        mHttp.sendGift(playerName, giftName, giftCount, plat, serviceName, playerMessage, giftId, sign, listener);
    }

    /**
     * 心跳保持
     * @param listener
     */
    public void keepalive(HttpCallBackListener<Result> listener){
        mHttp.keepalive(listener);
    }

    /**
     * 开启心跳保持
     */
    public boolean startKeepTask(ShowHelper.OnKeepAliveTimeoutListener listener){
        return mKeepAlive.startKeepTask(listener);
    }

    /**
     * 关闭心跳保持
     */
    public void  stopKeepTask(){
        mKeepAlive.stopKeepTask();
    }

    /**
     * Runs two periodic jobs for a playing session: a heartbeat and a check of who is in the room.
     * Both reach the service only through runnables posted to mHandler.
     */
    class ShowKeepAlive {

        OnKeepAliveTimeoutListener mKeepAliveTimeoutListener;


        /**
         * 心跳间隔 250s
         */
        final static int HEARTBEAT_INTERVAL = 25 * 10000;
        /**
         * Created once with the looper of the thread that first calls startKeepTask, and reused
         * for later starts.
         */
        Handler mHandler;
        Timer mHelloTimer;
        TimerTask mHelloTimerTask;


        /**
         * 当前连接超时次数
         */
        int helloTimeOutNum = 0;
        /**
         * The counter must reach this before the end-of-timeout branch in doTimeoutNum runs.
         */
        private static final int MAX_HELLO_TIMEOUT_NUM = Integer.MAX_VALUE;

        /**
         * 检查主播在不在房间间隔
         */
        final static int CHECK_ARTIST_IN_ROOM_INTERVAL = 60 * 1000;
        Timer mCheckArtistTimer;
        TimerTask mCheckArtistTimerTask;

        /**
         * 开启心跳保持
         */
        public boolean startKeepTask(OnKeepAliveTimeoutListener listener){
            // Without a room and a login session the heartbeat request would fail its own checks,
            // so nothing is scheduled.
            if(TextUtils.isEmpty(mHttp.roomId) || TextUtils.isEmpty(mHttp.uuid) || TextUtils.isEmpty(mHttp.sid)){
                return false;
            }
            postInfo(2003);
            // The listener is stored before stopKeepTask, which does not touch it, so the new
            // listener survives the reset.
            mKeepAliveTimeoutListener = listener;
            // Clears any earlier timers so that calling start twice replaces the schedule instead
            // of adding a second one.
            stopKeepTask();
            if(mHandler == null){
                mHandler = new Handler(Looper.myLooper());
            }
            // Always null after stopKeepTask, so a fresh Timer is built here; a cancelled
            // java.util.Timer cannot take new tasks.
            if(mHelloTimer == null){
                mHelloTimer = new Timer();
            }

            //创建延迟的KeepAlive
            if(mHelloTimerTask == null){
                mHelloTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(helloRunnable);
                    }
                };
            }
            //主TimerTask,用来轮询等保活
            mHelloTimer.schedule(mHelloTimerTask, 10000, HEARTBEAT_INTERVAL);

            if(mCheckArtistTimer == null){
                mCheckArtistTimer = new Timer();
            }
            if(mCheckArtistTimerTask == null){
                mCheckArtistTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(checkArtistRunnable);
                    }
                };
            }
            //定时检查主播是否在房间
            mCheckArtistTimer.schedule(mCheckArtistTimerTask, CHECK_ARTIST_IN_ROOM_INTERVAL, CHECK_ARTIST_IN_ROOM_INTERVAL);

            return true;
        }

        /**
         * 关闭心跳保持
         */
        public void  stopKeepTask(){
            if(mHandler != null){
                mHandler.removeCallbacks(helloRunnable);
                mHandler.removeCallbacks(checkArtistRunnable);
            }
            if(mHelloTimer != null) {
                // Each timer and task is cancelled and nulled, so the next startKeepTask must
                // create new ones.
                mHelloTimer.cancel();
                mHelloTimer = null;
            }
            if(mHelloTimerTask != null) {
                mHelloTimerTask.cancel();
                mHelloTimerTask = null;
            }
            if(mCheckArtistTimer != null) {
                mCheckArtistTimer.cancel();
                mCheckArtistTimer = null;
            }
            if(mCheckArtistTimerTask != null) {
                mCheckArtistTimerTask.cancel();
                mCheckArtistTimerTask = null;
            }
        }

        Runnable helloRunnable = new Runnable() {
            @Override
            public void run() {
                helloBeat();
            }
        };

        Runnable checkArtistRunnable = new Runnable() {
            @Override
            public void run() {
                checkArtistInRoom();
            }
        };

        /**
         * A reply with result 0 resets the failure count; any other result, or a failed request,
         * counts as one timeout.
         */
        private void helloBeat() {
            mHttp.keepalive(new HttpCallBackListener<Result>() {
                @Override
                public void success(Result result) {
                    if(result.getResult() == 0){
                        helloTimeOutNum = 0;
                    }else{
                        doTimeoutNum();
                    }
                }

                @Override
                public void fail(int statusCode, Throwable ex) {
                    doTimeoutNum();
                }
            });
        }

        /**
         * Each call adds one to the count and reports it to the listener. Only when the count
         * reaches MAX_HELLO_TIMEOUT_NUM are the count reset, the timers stopped, the end callback
         * fired, hasRequestPlayed cleared and the barrage poll stopped.
         */
        private void doTimeoutNum() {
            postInfo(2002);
            helloTimeOutNum++;
            if(mKeepAliveTimeoutListener != null){
                mKeepAliveTimeoutListener.onTimeout(helloTimeOutNum);
            }
            if(helloTimeOutNum >= MAX_HELLO_TIMEOUT_NUM){
                helloTimeOutNum = 0;
                stopKeepTask();
                if(mKeepAliveTimeoutListener != null){
                    mKeepAliveTimeoutListener.onTimeoutEnd();
                }
                postInfo(2004);
                hasRequestPlayed = false;
                checkIsLoadBarrage(false);
            }

        }

        /**
         * If the room now has a different artist uuid or audio URL, the stored artist fields and
         * room id are replaced, the 10-minute absence countdown is cancelled and the new stream is
         * played. subRoomId is left as it was, and a fail reply is ignored so the next minute's
         * check simply tries again.
         */
        private void checkArtistInRoom() {
            mHttp.getRoomInfo(new HttpCallBackListener<Artist>() {
                @Override
                public void success(Artist result) {
                    LogUtil.e("173","checkArtistInRoom:" + result);
                    if(result.getResult() == 0){
                        String newArtistId = result.getData().getUuid();
                        String newArtistNick = result.getData().getNick();
                        String newAudioUrl = result.getData().getAudio();
                        String newRoomId = result.getData().getRoomid();
                        if(!newArtistId.equals(mHttp.artistId) || !newAudioUrl.equals(mHttp.audioUrl)){
                            mHttp.artistId = newArtistId;
                            mHttp.artistNick = newArtistNick;
                            mHttp.audioUrl = newAudioUrl;
                            mHttp.roomId = newRoomId;
                            postInfo(4005);
                            //getInfo OK 后播放
                            postInfo(1005, result);
                            endCount();
                            // A play failure here is reported only as info code 1011; the
                            // keep-alive timers keep running.
                            try {
                                play();
                            } catch (Exception e) {
                                e.printStackTrace();
                                postInfo(1011);
                            }
                        }
                    }

                }

                @Override
                public void fail(int statusCode, Throwable ex) {
                }
            });
        }

    }

	/**
	 * 拉流接口
	 * @throws Exception
	 */
	public void play() throws Exception{
		// Streams whatever URL is in mHttp at call time, so getInfo or a status check must have
		// filled it first.
		mPlay.start(mHttp.audioUrl);
	}

	/**
	 * 恢复播放
	 */
	public void resume(){
		mPlay.resume();
	}
	
	/**
	 * 是否播放
	 * @return
	 */
	@Deprecated
	public boolean isPlaying() {
		return isAudioPlaying();
	}

	/**
	 * 返回是否播放
	 * @return
	 */
	public boolean isAudioPlaying() {
		return mPlay.isPlaying();
	}
	
	/**
	 * 暂停播放
	 */
	public void pause() {
		mPlay.pause();
	}
	
	/**
	 * 停止播放
	 */
	@Deprecated
	public void stop() {
		release();
	}
	
	/**
	 * 释放资源, 请在合适的生命周期调用此函数以减少不必要的流量损耗
	 */
	public void release() {
		// The flag is cleared first so that loadBarrage does not restart polling for a session
		// being torn down.
		hasRequestPlayed = false;
		mKeepAlive.stopKeepTask();
		mPlay.stop();
		endCount();
        // Stopping the barrage poll also resets mBarrageIdx to 0, so a later session fetches from
        // the start again.
        checkIsLoadBarrage(false);
	}
	
	/**
	 * Both a finished and a failed stream lead to checkPlayStatus(true), which looks up the room
	 * again and then replays.
	 */
	private void setPlayStatusListener() {
		mPlay.setOnPlayStatusListener(new IjkShowPlay.OnPlayStatusListener() {
			@Override
			public void onComplete() {
				checkPlayStatus(true);
			}
			
			@Override
			public void onError() {
				checkPlayStatus(true);
			}
		});
	}
	
	/**
	 * Not cleared by endCount, so cancel may be called again on an old timer, which does no harm.
	 */
	CountDownTimer mCountTimer;
	private void startCount() {
		LogUtil.e("173", "start Check artist");
		// Any earlier countdown is cancelled first, so only one polling window runs at a time.
		endCount();
		// 10 * 60 * 1000 = 600000 ms in total with a tick every 30000 ms, so the artist is polled
		// roughly 20 times before onFinish gives up.
		mCountTimer = new CountDownTimer(10 * 60 * 1000, 30 * 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				checkPlayStatus(false);
			}

			@Override
			public void onFinish() {
				postInfo(4007);
				endCount();
			}
		}.start();
	}

	private void endCount() {
		LogUtil.e("173", "end Check artist");
		if (mCountTimer != null) {
			mCountTimer.cancel();
		}
	}

	/**
	 * With isPlayError true the stream is retried after the lookup whenever no new stream was
	 * started, even when the lookup fails; with false (countdown ticks) only a change of artist or
	 * URL triggers play.
	 */
	private void checkPlayStatus(final boolean isPlayError) {
			// The sixth argument is false here, whereas ShowHttp.getInfo passes true for the same
			// request.
			HttpUtils.getInfo(mHttp.sid, mHttp.uuid, mHttp.gameId, mHttp.roomId, mHttp.nick, false, new HttpCallBackListener<Artist>() {
				@Override
				public void success(Artist result) {
					LogUtil.e("173", "checkPlayStatus:" + result);
					if(result.getResult() == 0){
						String newArtistId = result.getData().getUuid();
						String newArtistNick = result.getData().getNick();
						String newAudioUrl = result.getData().getAudio();
						String newRoomId = result.getData().getRoomid();
						String newSubRoomId = result.getData().getSubroomid();
						// A change in either the artist uuid or the audio URL counts as a new
						// stream; all five fields, subRoomId included, are replaced before play.
						if(!newArtistId.equals(mHttp.artistId) || !newAudioUrl.equals(mHttp.audioUrl)) {
							mHttp.artistId = newArtistId;
							mHttp.artistNick = newArtistNick;
							mHttp.audioUrl = newAudioUrl;
							mHttp.roomId = newRoomId;
							mHttp.subRoomId = newSubRoomId;
							postInfo(4005);
							postInfo(1005, result);
							endCount();
							try {
								play();
							} catch (Exception e) {
								e.printStackTrace();
								postInfo(1011);
							}
							// Returns early because the new stream has just been started, so the
							// retry below would start it a second time.
							return;
						}
					} else {
						// Clearing artistId means this branch runs once per absence: later
						// non-zero replies find it empty and do not restart the countdown. When
						// the artist returns, its uuid no longer equals the empty string, so the
						// branch above starts playback.
						if(!TextUtils.isEmpty(mHttp.artistId)) {
							mHttp.artistId = "";
							mHttp.artistNick = "";
							mHttp.audioUrl = "";
							postInfo(4006);
							startCount();
						}

					}
					if (isPlayError) {
						try {
							play();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void fail(int statusCode, Throwable ex) {
					LogUtil.e("173", "checkPlayStatus statusCode:" + statusCode );
					if(isPlayError){
						try {
							play();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
	}
	
	/**
	 * Holds the session and current-artist fields shared by every request, and is the only place
	 * that talks to HttpUtils for the public calls.
	 */
	class ShowHttp{
		String nick;
		String gameId;
		String sid;
		String uuid;

		String artistNick;
		String artistId;
		String roomId;
		String subRoomId;
		String audioUrl;
		/** 保存登录的 key */
		String spKey;

		/**
		 * 用户账号登录
		 * @param listener
		 */
		public void doLogin(String gameId, String account, String nick, final HttpCallBackListener<LoginInfo> listener){
			// Cache key per game and account, for example gameId "g1" and account "u9" give
			// "account_g1_u9".
			final String spKey = "account_"+ gameId + "_" + account;
			LoginInfo savedLoginInfo = null;
			if(TextUtils.isEmpty(gameId) || TextUtils.isEmpty(account)){
				postInfo(1001);
				if(listener != null) listener.fail(-1, new Throwable("wrong parameter : gameId and account must not be empty!"));
				return;
			}
			this.spKey = spKey;
			this.gameId = gameId;
			this.nick = nick;
			if(TextUtils.isEmpty(this.nick)){
				// An empty nick is stored as a fixed placeholder for later requests, while the
				// login request below still sends the raw nick.
				this.nick = "unkown";
			}
			postInfo(1000);

			String spValue = null;
			if(mSP != null){
				spValue = mSP.getString(spKey, null);
			}
			// A stored value that fails to parse is ignored and treated like no cache, so a
			// network login follows.
			if(spValue != null){
				try{
					savedLoginInfo = JsonUtil.fromJson(spValue, LoginInfo.class);
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			// The cached login is used only if both sid and uuid are present. The listener is then
			// called synchronously, before doLogin returns.
			if(savedLoginInfo != null && !TextUtils.isEmpty(savedLoginInfo.getSid()) && !TextUtils.isEmpty(savedLoginInfo.getUuid())){
				LogUtil.e("173","savedLoginInfo:"+savedLoginInfo);
				sid = savedLoginInfo.getSid();
				uuid = savedLoginInfo.getUuid();
                postInfo(1002,savedLoginInfo);
				if(listener != null){
					listener.success(savedLoginInfo);
				}
			}else {
				HttpUtils.login(gameId, account, nick, new HttpCallBackListener<LoginInfo>() {
					@Override
					public void success(LoginInfo result) {
						LogUtil.e("173", "loginInfo:" + result);
						// Only a result of 0 counts as logged in; any other result is reported as
						// fail with code 404 and a null Throwable.
						if (result.getResult() == 0) {
							sid = result.getSid();
							uuid = result.getUuid();
							if (mSP != null) {
								// The whole LoginInfo is cached as JSON so later doLogin calls can
								// skip the network.
								mSP.edit().putString(spKey, JsonUtil.toJson(result)).commit();
							}
                            postInfo(1002,result);
							if (listener != null) {
								listener.success(result);
							}
						} else {
							postInfo(1003);
							if (listener != null) {
								listener.fail(404, null);
							}
						}
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						LogUtil.e("173","statusCode:" + statusCode);
                        postInfo(1003);
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

		public boolean isLogin(){
			// Only sid is checked, so a cached login that the service no longer accepts still
			// reads as logged in.
			return !TextUtils.isEmpty(sid);
		}

		/**
		 * 请求被拒, 保存的登录可能已失效: 清除它, 下次重新登录
		 */
		void clearSavedLogin(){
			// No-op before the first doLogin, when spKey is still null, or when no preferences are
			// available.
			if(mSP != null && spKey != null){
				mSP.edit().remove(spKey).commit();
			}
		}

		/**
		 * 获取房间列表
		 * @param listener
		 */
		public void getRoomList(final HttpCallBackListener<Rooms> listener){
			postInfo(1020);
			// The checks run in order gameId, uuid, sid, and the first empty one decides the
			// error; each is reported with code -1 and a NoLoginExcpetion.
			if(TextUtils.isEmpty(gameId)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("gameId"));
			} else if(TextUtils.isEmpty(uuid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("uuid"));
			} else if(TextUtils.isEmpty(sid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("sid"));
			} else {
				HttpUtils.getRoomList(sid, uuid, gameId, new HttpCallBackListener<Rooms>() {
					@Override
					public void success(Rooms result) {
						LogUtil.e("173","Rooms:"+result);
                        postInfo(1021,result);
						if(listener != null){
							listener.success(result);
						}
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
                        postInfo(1022);
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

		/**
		 * 拉取主播信息
		 * @param listener
		 */
		public void getInfo(String loadRoomId, final HttpCallBackListener<Artist> listener){
			postInfo(1004);
			if(TextUtils.isEmpty(gameId)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("gameId"));
			} else if(TextUtils.isEmpty(uuid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("uuid"));
			} else if(TextUtils.isEmpty(sid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("sid"));
			} else {
				HttpUtils.getInfo(sid, uuid, gameId, loadRoomId, nick, true, new HttpCallBackListener<Artist>() {

					@Override
					public void success(Artist result) {
						LogUtil.e("173","Artist:"+result);
						// On result 0 the artist fields are stored even if the audio URL is empty;
						// only the info code differs (1007 rather than 1005), and the listener
						// still gets success.
						if(result.getResult() == 0) {
							artistId = result.getData().getUuid();
							artistNick = result.getData().getNick();
							roomId = result.getData().getRoomid();
							subRoomId = result.getData().getSubroomid();
							audioUrl = result.getData().getAudio();
							if(TextUtils.isEmpty(audioUrl)){
								postInfo(1007);
							}else{
								postInfo(1005, result);
							}
							if(listener != null){
								listener.success(result);
							}
						}else{
							postInfo(1007);
							// A non-zero result is taken to mean the cached login may be stale, so
							// it is removed and the next doLogin logs in again.
							clearSavedLogin();
							if(listener != null){
								// Callers must accept a null Throwable here, because the fail
								// carries status 200 and no exception.
								listener.fail(200, null);
							}
						}
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						LogUtil.e("173", "statusCode:" + statusCode);
						postInfo(1006);
						// A network failure also drops the cached login, so the next login goes to
						// the server.
						clearSavedLogin();
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

		/**
		 * 发送聊天信息
		 * word 聊天信息
		 * @param listener
		 */
		public void sendChat(String word, final HttpCallBackListener<Result> listener){
			postInfo(1012);
			// The chat needs a room from an earlier getInfo: an empty roomId fails with
			// NoArtistException, before any login check.
			if(TextUtils.isEmpty(roomId)){
				if(listener != null) listener.fail(-1, new NoArtistException("roomId"));
			} else if(TextUtils.isEmpty(uuid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("uuid"));
			} else if(TextUtils.isEmpty(sid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("sid"));
			}else{
				HttpUtils.sendChat(gameId, sid, uuid, roomId, subRoomId, word, nick, artistNick, artistId, new HttpCallBackListener<Result>() {
					@Override
					public void success(Result result) {
						LogUtil.e("173","Result:"+result);
						postInfo(1013);
						if(listener != null){
							listener.success(result);
						}
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						LogUtil.e("173","statusCode:" + statusCode);
						postInfo(1014);
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

		/**
		 * 赠送礼物
		 * playerName 玩家名
		 * giftName 礼物名(100个花)
		 * giftCount 数量
		 * plat 平台
		 * serviceName 区服
		 * playerMessage 玩家留言
		 * giftId 礼物ID（100个花就传100）
		 * sign 签名
		 * @param listener
		 */
		public void sendGift(String playerName, String giftName, String giftCount, String plat, String serviceName, String playerMessage, String giftId, String sign, final HttpCallBackListener<Result> listener){
			postInfo(1015);
			if(TextUtils.isEmpty(roomId)){
				if(listener != null) listener.fail(-1, new NoArtistException("roomId"));
			} else if(TextUtils.isEmpty(uuid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("uuid"));
			} else if(TextUtils.isEmpty(sid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("sid"));
			}else{
				HttpUtils.sendGift(gameId, sid, uuid, roomId, subRoomId, playerName, giftName, giftCount, plat, serviceName, playerMessage, giftId, sign, new HttpCallBackListener<Result>() {
					@Override
					public void success(Result result) {
						LogUtil.e("173", "Result:" + result);
						// Success needs a non-null reply that reports isSuccessful; anything else
						// is turned into fail with code -1.
						if (result != null && result.isSuccessful()) {
							postInfo(1016);
							if(listener != null){
								listener.success(result);
							}
						}else{
							postInfo(1017);
							if(listener != null){
								listener.fail(-1, new Throwable("可能sign值计算错误"));
							}
						}
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						LogUtil.e("173", "statusCode:" + statusCode);
						postInfo(1017);
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

		/**
		 * 保持连接
		 */
		public void keepalive(final HttpCallBackListener<Result> listener){
			// No info code is posted here, unlike the other requests, because this runs every
			// heartbeat.
			if(TextUtils.isEmpty(roomId)){
				if(listener != null) listener.fail(-1, new NoArtistException("roomId"));
			} else if(TextUtils.isEmpty(uuid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("uuid"));
			} else if(TextUtils.isEmpty(sid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("sid"));
			} else {
				HttpUtils.keepalive(gameId, sid, uuid, roomId, subRoomId, new HttpCallBackListener<Result>() {
					@Override
					 public void success(Result result) {
						LogUtil.e("173","Result:"+result);
						if(listener != null){
							listener.success(result);
						}
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						LogUtil.e("173", "statusCode:" + statusCode);
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

		/**
		 * 拉取房间信息
		 * @param listener
		 */
		public void getRoomInfo(final HttpCallBackListener<Artist> listener){
			postInfo(1004);
			// This checks roomId rather than gameId, since the request is for the room that is
			// already loaded.
			if(TextUtils.isEmpty(roomId)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("roomid"));
			} else if(TextUtils.isEmpty(uuid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("uuid"));
			} else if(TextUtils.isEmpty(sid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("sid"));
			} else {
				HttpUtils.getRoomInfo(gameId, sid, uuid, roomId, new HttpCallBackListener<Artist>() {
					@Override
					public void success(Artist result) {
						if(listener != null){
							listener.success(result);
						}
                    }

					@Override
					public void fail(int statusCode, Throwable ex) {
						LogUtil.e("173", "statusCode:" + statusCode);
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

		/**
		 * Synchronized on this ShowHttp object and guarded by isLoadingBarrage, so a tick that
		 * arrives while a request is pending returns at once.
		 */
		synchronized void getBarrage(){
			if(isLoadingBarrage) return;
			isLoadingBarrage = true;
			HttpUtils.getBarrage(gameId, roomId, subRoomId, mBarrageIdx, uuid, sid, new HttpCallBackListener<String>() {
				@Override
				public void success(String result) {
					LogUtil.e("173","getBarrage:"+result);
					Barrage barrage = null;
					try{
						barrage = JsonUtil.fromJson(result, Barrage.class);
					}catch (Exception e){
						e.printStackTrace();
					}
					// The index moves only on a parsed reply with result 0; on any failure the
					// next poll asks again from the same index.
					if(barrage!= null && barrage.getResult() == 0){
						mBarrageIdx = barrage.getEndIdx();
						postInfo(1018, result);
					}else {
						postInfo(1019);
					}
					isLoadingBarrage = false;
				}

				@Override
				public void fail(int statusCode, Throwable ex) {
					postInfo(1019);
					isLoadingBarrage = false;
				}
			});
		}

		public void getSchedule(final HttpCallBackListener<String> listener){
			postInfo(1023);
			if(TextUtils.isEmpty(gameId)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("gameId"));
			} else if(TextUtils.isEmpty(uuid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("uuid"));
			} else if(TextUtils.isEmpty(sid)){
				if(listener != null) listener.fail(-1, new NoLoginExcpetion("sid"));
			} else {
				HttpUtils.getSchedule(sid, uuid, gameId, new HttpCallBackListener<String>() {
					@Override
					public void success(String result) {
						LogUtil.e("173", "Schedule:" + result);
						postInfo(1024, result);
						if(listener != null){
							listener.success(result);
						}
					}

					@Override
					public void fail(int statusCode, Throwable ex) {
						postInfo(1025);
						if(listener != null){
							listener.fail(statusCode, ex);
						}
					}
				});
			}
		}

	}

    /**
     * The flag is always stored, but the poll is started or stopped at once only while a session
     * is playing; otherwise getSingleRoomInfo applies it when playback starts.
     */
    public void loadBarrage(boolean isLoad){
			loadBarrage = isLoad;
        if(hasRequestPlayed){
            checkIsLoadBarrage(loadBarrage);
        }
    }
    /**
     * Synchronized so that concurrent start and stop calls cannot both see a null timer and create
     * two. Asking to start while a timer exists, or to stop when none exists, changes nothing.
     */
    private synchronized void checkIsLoadBarrage(boolean isLoadBarrage){
        if(isLoadBarrage && mGetBarrageTimer == null){
            mGetBarrageTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mHttp.getBarrage();
                        }
                    });
                }
            };
            // The first poll runs right away, then one every 5000 ms, always through mHandler onto
            // the main thread.
            mGetBarrageTimer.schedule(timerTask,0,5000);
        } else if(!isLoadBarrage && mGetBarrageTimer != null){
            mBarrageIdx = 0;
            mGetBarrageTimer.cancel();
            mGetBarrageTimer  = null;
        }
    }

    public void setDebugMode(boolean isDebug){
        LogUtil.DEBUG = isDebug;
    }
	/**
	 * Callbacks from the heartbeat: onTimeout receives the running failure count, and onTimeoutEnd
	 * is called once when the count reaches its limit and the timers have been stopped.
	 */
	public interface OnKeepAliveTimeoutListener{

		/**
		 * 连接心跳超时
		 * @param times
		 * 超时次数
		 */
		public void onTimeout(int times);

		/**
		 * 连接心跳超时完成
		 */
		public void onTimeoutEnd();
	}

}
