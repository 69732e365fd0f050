/*
 * Receives voice-engine events: call events with an error code, per-user status changes, and the
 * member id list.
 */
package com.alvivan.voiceengine;

/**
 * 语音引擎事件回调, 注册到 IAlviVanConferenceCallback.callBack 后事件不再发给 Unity
 */
public interface AlviVanCallBackInterface {
    void onCallEvent(int eventType, int iErrorCode);

    void OnCommonEventStatus(int eventType, String strUserID, int iStatus);

    void OnMemberChangeMsg(String[] userIds);
}
