/*
 * Sends voice engine events either to a registered Java callback or, when none is set, to a Unity
 * object through UnitySendMessage. Each method checks callBack first; the Unity path also needs
 * api.m_strCallbackName to be non-empty, or the event is dropped.
 */
package com.alvivan.voiceengine;

import com.unity3d.player.UnityPlayer;

public class IAlviVanConferenceCallback {

    /**
     * Shared static state: once it is non-null, every event goes to it instead of Unity.
     */
    public static AlviVanCallBackInterface callBack = null;
    static public void onEvent(int eventType, int iErrorCode) {
        if (null == callBack) {
            if (null != api.m_strCallbackName && !api.m_strCallbackName.equals(""))
            {
                // Unity gets one underscore-joined string, e.g. event 3 with error 0 becomes
                // "3_0".
                String strParam = String.format("%d_%d",eventType,iErrorCode);
                UnityPlayer.UnitySendMessage(api.m_strCallbackName, "OnAlviVanCallEvent", strParam);
            }
        }
        else
        {
            callBack.onCallEvent(eventType,iErrorCode);
        }
    }

    static public void OnCommonEventStatus(int eventType, String strUserID, int iStatus)
    {
        if (null == callBack) {
            if (null != api.m_strCallbackName && !api.m_strCallbackName.equals(""))
            {
                // Comma-joined, e.g. (2, "u1", 1) becomes "2,u1,1".
                String strParam = String.format("%d,%s,%d", eventType,strUserID,iStatus);
                UnityPlayer.UnitySendMessage(api.m_strCallbackName, "OnCommonStatusEvent", strParam);
            }
        }
        else
        {
            callBack.OnCommonEventStatus(eventType,strUserID,iStatus);
        }
    }

    static public void OnMemberChangeMsg(String strUserIDs)
    {
        if (null == callBack) {
            if (null != api.m_strCallbackName && !api.m_strCallbackName.equals(""))
            {
                // Unity receives the comma-separated ID list as is, without splitting it.
                UnityPlayer.UnitySendMessage(api.m_strCallbackName, "OnMemberChangeEvent", strUserIDs);
            }
        }
        else
        {
	        // "a,b" becomes {"a","b"}, and an empty string gives a one-element array holding "".
	        String[] userIds = strUserIDs.split(",");
            callBack.OnMemberChangeMsg(userIds);
        }
    }
}
