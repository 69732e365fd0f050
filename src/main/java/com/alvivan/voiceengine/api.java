package com.alvivan.voiceengine;

public class api {
    /**
     * 接收语音事件的 Unity 对象名
     */
    public static String m_strCallbackName;
}
