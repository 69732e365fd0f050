/*
 * Bridges a UnityPlayerActivity and DraviZaSdk. Game calls become SDK calls, with SDKParams built
 * from the method arguments, manifest meta-data or the activity's role getters. SDK events come
 * back through an annotated receiver that formats them as strings for Unity. The receiver is
 * registered in onCreate and unregistered in onDestroy, and the last init result is kept so Init
 * can replay it. When an SDK call throws ActivityNullPointerException, the stack trace is printed
 * and no message goes to Unity.
 */
package com.draviza.googlech.tw;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.draviza.CustomDialog;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.ResourceHelper;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * DraviZa SDK 接入：UnityPlayerActivity 通过它调用 SDK，SDK 事件以
 * "名字:key=value,..." 发给 Unity 的 PlatformSDKListener.SDKCallbackUnity。
 *
 * 发给 Unity 的消息：init:result=0 | init:result=1,msg=原因；login:result=0,token=...；
 * logout:result=0 | logout:result=1,msg=...；pay:result=0,order_num=... | pay:result=1,code=...,msg=...；
 * share:result=0 | share:result=1,msg=... (取消时 msg=cancel)；exit:result=0。
 *
 * 支付 Pay 传给 DraviZaSdk.pay 的 sdk_params（GooglePayActivity 读取，值都是 String）：
 * pay_way=google, order_num, amount, product_name, product_id, product_desc,
 * ext_info (jsonparam), callback_url，以及角色 role_id, role_name, role_level, zone_id, zone_name。
 * 支付结果事件：7 (String orderNum) 成功，8 (int code, String msg) 失败或取消。
 *
 * 分享 (BbgSocialActivity 读取 share_content_url / share_picture_path, share_quote, share_tag)
 * 结果事件：60 成功，61 取消，62 (String msg) 失败。
 */
public class DraviZaAgent {
	private final static String TAG = "DraviZaAgent";
	/**
	 * Target object and method for UnitySendMessage; the Unity scene must use these exact names or
	 * no callback arrives.
	 */
	private static final String UNITY_OBJ_NAME = "PlatformSDKListener";
	private static final String UNITY_CALL_BACK = "SDKCallbackUnity";
	// 与 SDKParams 同名的 manifest meta-data
	private static final String[] META_STRINGS = {"game_region", "gameId", "packageId", "game_channel",
			"server_address", "sdk_version"};
	/**
	 * These keys are read with getMetaDataBoolean and go into SDKParams as booleans, so moving a
	 * key between the two arrays changes the type the SDK receives.
	 */
	private static final String[] META_BOOLEANS = {"agreement_enable", "guest_login_enable", "test_server_enable"};

	private UnityPlayerActivity mContext = null;
	/**
	 * Null until event 1 or 2 arrives; after that it holds the exact init message, which Init
	 * resends.
	 */
	private String mInitResult = null;

	// SDK 事件 -> Unity
	private SDKEventReceiver mReceiver = new SDKEventReceiver() {
		// The parameter list of each handler mirrors the payload that the class notes give for its
		// event number.
		@Subscribe(event = 1)
		void onInitSucc() {
			// Stored before sending, so a later Init call can repeat it if Unity was not ready for
			// this one.
			mInitResult = "init:result=0";
			sendUnity(mInitResult);
		}

		@Subscribe(event = 2)
		void onInitFailed(String msg) {
			mInitResult = "init:result=1,msg=" + msg;
			sendUnity(mInitResult);
		}

		@Subscribe(event = 4)
		void onLoginSucc(String token) {
			sendUnity("login:result=0,token=" + token);
		}

		@Subscribe(event = 7)
		void onPaySucc(String orderNum) {
			sendUnity("pay:result=0,order_num=" + orderNum);
		}

		@Subscribe(event = 8)
		void onPayFailed(int code, String msg) {
			// Failure and cancel both arrive as event 8 and differ only in code and msg.
			sendUnity("pay:result=1,code=" + code + ",msg=" + msg);
		}

		@Subscribe(event = 13)
		void onLogoutSucc() {
			sendUnity("logout:result=0");
		}

		@Subscribe(event = 14)
		void onLogoutFailed(String msg) {
			sendUnity("logout:result=1,msg=" + msg);
		}

		@Subscribe(event = 60)
		void onShareSucc() {
			sendUnity("share:result=0");
		}

		@Subscribe(event = 61)
		void onShareCancel() {
			// Cancel reuses result=1 with the fixed msg cancel, so Unity has to check msg to tell
			// a cancel from a failure.
			sendUnity("share:result=1,msg=cancel");
		}

		@Subscribe(event = 62)
		void onShareFailed(String msg) {
			sendUnity("share:result=1,msg=" + msg);
		}
	};

	/**
	 * The activity serves as the SDK context and the UnitySendMessage target, and it also supplies
	 * the role getters that roleParams reads.
	 */
	public DraviZaAgent(UnityPlayerActivity activity) {
		mContext = activity;
	}

	/**
	 * Example: a successful pay for order A1 logs and sends pay:result=0,order_num=A1 to
	 * PlatformSDKListener.SDKCallbackUnity.
	 */
	private void sendUnity(String msg) {
		AndroidTool.LogPhone(TAG, msg);
		mContext.UnitySendMessage(UNITY_OBJ_NAME, UNITY_CALL_BACK, msg);
	}

	public void onCreate(Bundle savedInstanceState) {
		// The handlers are not registered with the SDK until this runs, so it has to come before
		// InitSdk and any other call whose result Unity waits for.
		DraviZaSdk.defaultSdk().registerSDKEventReceiver(mReceiver);
	}

	public void onDestroy() {
		// Undoes the onCreate registration of the same receiver instance.
		DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(mReceiver);
	}

	/*
	 * 用 manifest meta-data 初始化 SDK，结果由事件 1 / 2 发给 Unity
	 */
	public void InitSdk() {
		SDKParams params = new SDKParams();
		for (String key : META_STRINGS) {
			params.put(key, ResourceHelper.getMetaDataString(mContext, key));
		}
		for (String key : META_BOOLEANS) {
			params.put(key, ResourceHelper.getMetaDataBoolean(mContext, key));
		}
		try {
			DraviZaSdk.defaultSdk().initSdk(mContext, params);
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Unity 询问初始化结果
	 */
	public void Init() {
		// Before event 1 or 2 has arrived this sends nothing, and Unity then gets the result from
		// the event handler instead.
		if (mInitResult != null) {
			sendUnity(mInitResult);
		}
	}

	public void Login() {
		try {
			// No params are passed; a successful login comes back as event 4 carrying the token.
			DraviZaSdk.defaultSdk().login(mContext, null);
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	public void Logout() {
		try {
			DraviZaSdk.defaultSdk().logout(mContext, null);
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	public boolean IsHasLogin() {
		// True when PrefStore holds a current user, which LoginFragment stores after a successful
		// password login.
		return PrefStore.getCurrentUser(mContext) != null;
	}

	// SyncUserInfo 设置的角色
	private SDKParams roleParams() {
		// Built fresh on each call, so Pay and the account, customer-service and role-submit calls
		// all see the role as it is at call time.
		SDKParams params = new SDKParams();
		params.put("role_id", mContext.getRoleId());
		params.put("role_name", mContext.getRoleName());
		params.put("role_level", mContext.getLv());
		// Only the zone id is converted with String.valueOf; the other getters' values are stored
		// as they are returned.
		params.put("zone_id", String.valueOf(mContext.getZoneId()));
		params.put("zone_name", mContext.getZoneName());
		return params;
	}

	public void Pay(String orderid, int amount, String name, String id, String describe, String jsonparam, String callbackUrl) {
		// Starts from the role fields and then adds the order fields on top.
		SDKParams params = roleParams();
		params.put("pay_way", "google");
		params.put("order_num", orderid);
		// Stored as text, for example 499 becomes "499", in line with the String-only rule for
		// sdk_params.
		params.put("amount", String.valueOf(amount));
		params.put("product_name", name);
		params.put("product_id", id);
		params.put("product_desc", describe);
		params.put("ext_info", jsonparam);
		params.put("callback_url", callbackUrl);
		try {
			DraviZaSdk.defaultSdk().pay(mContext, params);
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	public void OpenAccountCenter() {
		try {
			DraviZaSdk.defaultSdk().openAccountCenter(mContext, roleParams());
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the SDK customer service, not a forum, and passes the current role.
	 */
	public void OpenBBS() {
		try {
			DraviZaSdk.defaultSdk().openCustomerService(mContext, roleParams());
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both share methods funnel through here; on the receiving side, whether share_picture_path is
	 * empty decides what is posted.
	 */
	private void share(SDKParams params) {
		try {
			DraviZaSdk.defaultSdk().startSocialActivity(mContext, params);
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	public void ShareURLToFacebook(String shareContentURL, String shareQuote, String shareTag) {
		SDKParams params = new SDKParams();
		params.put("share_content_url", shareContentURL);
		params.put("share_quote", shareQuote);
		params.put("share_tag", shareTag);
		share(params);
	}

	public void SharePicturesToFacebook(String picturePath, String shareQuote, String shareTag) {
		SDKParams params = new SDKParams();
		// Once a picture path is set, the receiving activity shares the image and ignores any
		// link.
		params.put("share_picture_path", picturePath);
		params.put("share_quote", shareQuote);
		params.put("share_tag", shareTag);
		share(params);
	}

	/**
	 * The three SubmitUserInfo entry points send identical role data, so the SDK is not told which
	 * game moment triggered the submit.
	 */
	private void submitRole() {
		try {
			DraviZaSdk.defaultSdk().submitRoleData(mContext, roleParams());
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
	}

	public void SubmitUserInfo_LOGIN() {
		submitRole();
	}

	public void SubmitUserInfo_CREATE_ROLE() {
		submitRole();
	}

	public void SubmitUserInfo_ROLE_LEVEL_CHANGE() {
		submitRole();
	}

	/*
	 * paramMap 为 JSON 对象字符串，如 {"level":"10"}，各值以字符串放进 Bundle
	 */
	public void LogEvent(String eventName, String paramMap) {
		Bundle bundle = new Bundle();
		try {
			JSONObject json = new JSONObject(paramMap);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns every value into text: {"level":10} stores "10", and a nested
				// object becomes its JSON text.
				bundle.putString(key, json.optString(key));
			}
		} catch (Exception e) {
			// A null or unparsable paramMap is only logged; the event is still sent with whatever
			// keys were copied before the error.
			AndroidTool.LogPhone(TAG, "LogEvent paramMap error: " + e);
		}
		DraviZaSdk.defaultSdk().addLogEvent(mContext, eventName, bundle);
	}

	public void LogEventOnlyName(String eventName) {
		// Sends a null Bundle rather than an empty one.
		DraviZaSdk.defaultSdk().addLogEvent(mContext, eventName, null);
	}

	/*
	 * 确认后退出游戏
	 */
	public void Exit() {
		// Unity calls can reach Exit off the UI thread, so the dialog is built and shown inside
		// runOnUiThread.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new CustomDialog.Builder(mContext)
						.setTitleRes(R.string.exit_title)
						.setMessageRes(R.string.exit_message)
						.setPositiveButtonRes(R.string.exit_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Unity gets exit:result=0 before finish runs, while the activity
								// still exists.
								sendUnity("exit:result=0");
								mContext.finish();
							}
						})
						.setNegativeButtonRes(R.string.exit_cancel, null)
						.create().show();
			}
		});
	}

	/*
	 * 返回键询问退出，其它按键交给 Unity
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Exit();
			// Returning true consumes the back key, so the activity's default back handling does
			// not run.
			return true;
		}
		// Any other key is injected into the Unity player, and its return value becomes this
		// method's result.
		return mContext.mUnityPlayer.injectEvent(event);
	}
}
