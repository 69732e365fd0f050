/*
 * Finds the process Application lazily, through reflection on ActivityThread.currentApplication,
 * and caches it. If reflection fails, the stack trace is printed, null is returned, and the next
 * call tries again.
 */
package com.draviza.sdk;

import android.content.Context;

/**
 * 应用的 Application context（取自当前进程的 Application，sdk 初始化时已存在）
 */
public class AppContextHolder {

    private static Context context;

    public static Context getContext() {
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return context;
    }
}
