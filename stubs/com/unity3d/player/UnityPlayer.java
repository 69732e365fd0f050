// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine view): no engine;
// UnitySendMessage prints and keeps the messages, the lifecycle/input calls are recorded in `calls`.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** every message sent to Unity, as "object.method(message)" */
    public static final List<String> messages = new ArrayList<>();
    /** lifecycle/input calls the activity made, e.g. "pause", "configurationChanged" */
    public static final List<String> calls = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + "." + method + "(" + msg + ")");
        messages.add(obj + "." + method + "(" + msg + ")");
    }

    public void quit() {
        calls.add("quit");
    }

    public void pause() {
        calls.add("pause");
    }

    public void resume() {
        calls.add("resume");
    }

    public void lowMemory() {
        calls.add("lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        calls.add("configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        calls.add("windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        calls.add("injectEvent " + event.getClass().getSimpleName());
        return true;
    }
}
