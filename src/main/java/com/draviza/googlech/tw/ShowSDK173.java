/*
 * Wraps the ShowHelper singleton for a Unity activity, where each public method fetches
 * ShowHelper.getInstance(mContext) and forwards its arguments. The request callbacks only write to
 * the log, so results reach Unity through the InfoListener that Init installs. That listener turns
 * each event tag into a text, serializes artist, room-list and schedule payloads to dedicated
 * Unity methods, and then reports every event as one key/info string. Calling Init first installs
 * the listener, so events from later requests reach Unity.
 */
package com.draviza.googlech.tw;

import com.alibaba.fastjson.JSON;
import com.tortatix.show.sdk.InfoListener;
import com.tortatix.show.sdk.ShowHelper;
import com.tortatix.show.sdk.http.HttpCallBackListener;
import com.tortatix.show.sdk.model.Artist;
import com.tortatix.show.sdk.model.LoginInfo;
import com.tortatix.show.sdk.model.Result;
import com.tortatix.show.sdk.model.Rooms;

//173平台sdk
public class ShowSDK173 {
	private static final String TAG = "ShowSDK173";	
	/**
	 * Unity GameObject targeted by every UnitySendMessage call here; Unity delivers the message
	 * only if a scene object has exactly this name.
	 */
	private static final String UNITY_OBJ_NAME		= "PlatformSDKListener";
	/**
	 * Method on that object that receives the generic "onShowSDKInfo:key=...,info=..." string sent
	 * at the end of each event.
	 */
	private static final String UNITY_CALL_BACK		= "SDKCallbackUnity";
	
	/**
	 * Activity handed to ShowHelper.getInstance by every call and used as the bridge for
	 * UnitySendMessage; it stays null until the constructor runs.
	 */
	private UnityPlayerActivity mContext = null; 
	/**
	 * Reset to false at the start of each event and set true only for tags 1005, 1021 and 1024,
	 * after their payload has been sent.
	 */
	private boolean bSendUnity = false;
	
	public ShowSDK173(UnityPlayerActivity aContext) {
		mContext = aContext;   
	}
	
	/**
	 * The listener is installed before the two settings calls, so any events those calls raise
	 * already go to Unity.
	 */
	public void Init(){
		setInfoListener();
		loadBarrage(false);
		setDebugMode(false);
	}
	
	/**
	 * The playUrl and status code only reach the log; Unity hears about playback through the
	 * listener tags instead.
	 */
	public void doStart(String gameId, String account, String nick){
		ShowHelper.getInstance(mContext).doStart(gameId, account, nick,
				new HttpCallBackListener<String>() {
					
					@Override
					public void success(String playUrl) {
						AndroidTool.LogPhone(TAG, "doStart random success! playUrl = " + playUrl);
					
					}
					
					@Override
					public void fail(int statusCode, Throwable t) {
						AndroidTool.LogPhone(TAG, "doStart random fail! statusCode = " + statusCode);
					}
				});
	}
	
	/**
	 * Overload that starts a known room by id instead of passing game, account and nick.
	 */
	public void doStart(String roomId){
		ShowHelper.getInstance(mContext).doStartByRoomId(roomId, new HttpCallBackListener<String>() {
			
			@Override
			public void success(String playUrl) {
				AndroidTool.LogPhone(TAG, "doStart success playUrl = " + playUrl);
			}
			
			@Override
			public void fail(int statusCode, Throwable t) {
				AndroidTool.LogPhone(TAG, "doStart random fail! statusCode = " + statusCode);
			}
		});
	}
	
	public void doStop(){
		ShowHelper.getInstance(mContext).doStop();
	}
	
	/**
	 * The Rooms object in success is not forwarded; Unity receives the room list as JSON from
	 * listener tag 1021.
	 */
	public void getRoomList(String gameId, String account, String nick){
		ShowHelper.getInstance(mContext).getRoomList(gameId, account, nick, 
				new HttpCallBackListener<Rooms>() {
					
					@Override
					public void success(Rooms rooms) {
						AndroidTool.LogPhone(TAG, "getRoomList success! ");
					}
					
					@Override
					public void fail(int statusCode, Throwable t) {
						AndroidTool.LogPhone(TAG, "getRoomList fail!");
					}
				});
	}
	
	/**
	 * The schedule string is only logged here; tag 1024 in the listener passes it to Unity
	 * unchanged.
	 */
	public void getSchedule(String gameId, String account, String nick){
		ShowHelper.getInstance(mContext).getSchedule(gameId, account, nick,
				new HttpCallBackListener<String>() {
					
					@Override
					public void success(String scheduleJson) {
						AndroidTool.LogPhone(TAG, "getSchedule success!");						
					}
					
					@Override
					public void fail(int statusCode, Throwable t) {
						AndroidTool.LogPhone(TAG, "getSchedule fail!");
					}
				});
	}
	
	public void sendGift(String playerName, String giftName, String giftId, String giftCount, String plat, 
			String serviceName, String playerMessage, String sign){
		AndroidTool.LogPhone(TAG, "call sendGift success!");
		// giftId is passed after playerMessage rather than in this method's own parameter order,
		// so keep this argument order when editing either signature.
		ShowHelper.getInstance(mContext).sendGift(playerName, giftName, giftCount, plat, 
				serviceName, playerMessage, giftId, sign, 
				new HttpCallBackListener<Result>() {
					
					@Override
					public void success(Result result) {
						AndroidTool.LogPhone(TAG, "sendGift success!");	
					}
					
					@Override
					public void fail(int statusCode, Throwable t) {
						AndroidTool.LogPhone(TAG, "sendGift fail!");
					}
				});		
	}
	
	public void sendChat(String msg){
		ShowHelper.getInstance(mContext).sendChat(msg, new HttpCallBackListener<Result>() {
			
			@Override
			public void success(Result result) {
				AndroidTool.LogPhone(TAG, "sendChat success! rsult = " + result.toString());
			}
			
			@Override
			public void fail(int statusCode, Throwable t) {
				AndroidTool.LogPhone(TAG, "sendChat fail!");
			}
		});
	}
	
	public void loadBarrage(boolean loadBarrage){
		ShowHelper.getInstance(mContext).loadBarrage(loadBarrage);
	}
	
	public void setDebugMode(boolean isDebug){
		ShowHelper.getInstance(mContext).setDebugMode(isDebug);
	}
	
	/**
	 * 设置监听
	 * 
	 */
	public void setInfoListener(){
		ShowHelper.getInstance(mContext)
				.setInfoListener(
						new InfoListener() {
							@Override
							public void onInfo(int tag, Object... objects) {
								// For a tag not listed in the switch, info stays null and the
								// final message reads, for example,
								// "onShowSDKInfo:key=3000,info=null".
								String info = null;
								String unityCallBack = "";
								bSendUnity = false;
								switch (tag) {
								case 1000: {
									info = "开始登录";
									break;
								}
								case 1001: {
									info = "参数错误";
									break;
								}
								case 1002: {
									// Assumes objects[0] exists and is a LoginInfo; an empty array
									// or another type throws here inside the SDK callback.
									LoginInfo loginInfo = (LoginInfo) objects[0];
									info = "登录成功\n" + loginInfo;
									break;
								}
								case 1003: {
									info = "登录失败";
									break;
								}
								case 1004: {
									info = "开始获取艺人信息";
									break;
								}
								case 1005: {
									Artist artist = (Artist) objects[0];
									info = "获取艺人成功\n" + "是否是常住主播：" + artist.getData().isResident()
											+ "\n" + artist;
									
									bSendUnity = true;
									// Fastjson serializes the whole Artist, and OnShowSDKArtist
									// receives it before the generic event string for the same
									// tag.
									unityCallBack = JSON.toJSONString(artist);
									mContext.UnitySendMessage(UNITY_OBJ_NAME, "OnShowSDKArtist", unityCallBack);
									break;
								}
								case 1006: {
									info = "获取艺人失败";
									break;
								}
								case 1007: {
									info = "此房间没有艺人";
									break;
								}
								case 1008: {
									// objects[0] is appended with string concatenation, so a null
									// value shows as "null" instead of failing.
									info = "请求播放\n" + objects[0];
									break;
								}
								case 1009: {
									info = "播放开始";
									break;
								}
								case 1010: {
									info = "播放停止";
									break;
								}
								case 1011: {
									info = "播放失败";
									break;
								}
								case 1012: {
									info = "发送消息";
									break;
								}
								case 1013: {
									info = "发送消息成功";
									break;
								}
								case 1014: {
									info = "发送消息失败";
									break;
								}
								case 1015: {
									info = "发送礼物";
									break;
								}
								case 1016: {
									info = "发送礼物成功";
									break;
								}
								case 1017: {
									info = "发送礼物失败";
									break;
								}
								case 1018: {
									// The text for this tag comes from the SDK itself; a null
									// element leaves info null.
									info = (String) objects[0];
									break;
								}
								case 1019: {
									info = "获取消息失败";		
									break;
								}
								case 1020: {
									info = "开始获取房间列表";
									break;
								}
								case 1021: {
									info = "获取房间列表成功\n";
									Rooms rooms = (Rooms)objects[0];
									bSendUnity = true;
									// Room data goes to OnShowSDKRoomlist as JSON, while the
									// generic message for tag 1021 carries only the fixed text.
									unityCallBack = JSON.toJSONString(rooms);
									mContext.UnitySendMessage(UNITY_OBJ_NAME, "OnShowSDKRoomlist", unityCallBack);
									break;
								}
								case 1022: {
									info = "获取房间列表失败";
									break;
								}
								case 1023: {
									info = "开始获取艺人排班表";
									break;
								}
								case 1024: {
									info = "获取艺人排班成功\n";
									bSendUnity = true;
									// The schedule already arrives as a string, so it is forwarded
									// without JSON conversion.
									unityCallBack = (String)objects[0];
									mContext.UnitySendMessage(UNITY_OBJ_NAME, "OnShowSDKSchedule", unityCallBack);
									break;
								}
								case 1025: {
									info = "获取艺人排班失败";
									break;
								}
								case 2000: {
									info = "请求一次心跳";
									break;
								}
								case 2001: {
									info = "请求一次心跳成功";
									break;
								}
								case 2002: {
									info = "请求一次心跳失败";
									break;
								}
								case 2003: {
									info = "请求自动心跳";
									break;
								}
								case 4001: {
									info = "流文件已播放结束eof";
									break;
								}
								case 4002: {
									info = "播放器缓冲开始";
									break;
								}
								case 4003: {
									info = "播放器缓冲结束";
									break;
								}
								case 4004: {
									info = "播放器音频渲染开始";
									break;
								}
								case 4005: {
									info = "房间主播改变";
									break;
								}
								case 4006: {
									info = "房间主播下麦";
									break;
								}
								case 4007:{
									info = "房间主播检测停止";
									break;
								}
								case 5000: {
									info = "加载so包出错";
									break;
								}
								}

								// Every tag, including the three payload tags, ends here: the text
								// is logged and then sent to SDKCallbackUnity, for example as
								// "onShowSDKInfo:key=1009,info=" followed by the text from case
								// 1009.
								AndroidTool.LogPhone(TAG,info);
								String str="onShowSDKInfo:key=" + tag + ",info=" + info;
								mContext.UnitySendMessage(UNITY_OBJ_NAME, UNITY_CALL_BACK, str);
								
							}
						});
	}
}
