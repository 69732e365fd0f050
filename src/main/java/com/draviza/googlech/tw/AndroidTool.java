/*
 * Static device helpers for the game side: info-level logging, the highest per-core CPU frequency
 * read from sysfs, total RAM from ActivityManager, and a battery summary read from the sticky
 * battery broadcast. Each call is independent, and only GetRealMaxCPUFreq touches shared state,
 * storing its result in the static MaxCPUFreq.
 */
package com.draviza.googlech.tw;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备信息工具：日志、CPU 频率、内存、电池，以及权限请求码
 */
public class AndroidTool {
	// CheckMustPermissions 按这些请求码检查权限
	public final static int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1001;
	public final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1002;
	public final static int PERMISSIONS_REQUEST_AUDIO = 1003;
	public final static int PERMISSIONS_REQUEST_CAMERA = 1004;
	public final static int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1005;

	// 最大 CPU 频率 (MHz)，-1 表示还未读取
	public static int MaxCPUFreq = -1;

	/**
	 * DraviZaAgent sends every message bound for Unity through here first, so the info log mirrors
	 * the callback stream.
	 */
	public static void LogPhone(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	/*
	 * 读取各核心 cpuinfo_max_freq (kHz) 的最大值，返回 MHz；读不到时为 0
	 */
	public static int GetRealMaxCPUFreq()
	{
		int max = 0;
		// Loops over the cores the runtime reports; a core whose file is missing or unreadable is
		// logged and skipped, so it cannot lower the result.
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"));
				// Example: a file holding 2208000 (kHz) gives 2208 MHz; integer division drops any
				// remainder.
				int freq = Integer.parseInt(reader.readLine().trim()) / 1000;
				reader.close();
				if (freq > max) {
					max = freq;
				}
			} catch (Exception e) {
				LogPhone("AndroidTool", "GetRealMaxCPUFreq cpu" + i + " " + e);
			}
		}
		// Cached even when 0, so 0 in MaxCPUFreq means the read ran and found nothing, unlike -1.
		MaxCPUFreq = max;
		return max;
	}

	/*
	 * 总内存 (MB)
	 */
	public static int getTotalRamInt(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// Bytes to MB by two divisions of 1024, truncated; for example 3221225472 bytes gives
		// 3072.
		return (int) (info.totalMem / 1024 / 1024);
	}

	/*
	 * 电池状态："level=电量百分比,status=BatteryManager 状态"
	 */
	public static String GetMonitorBatteryState(Context context)
	{
		// A null receiver registers nothing and only returns the last sticky
		// ACTION_BATTERY_CHANGED intent, which can be null.
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return "level=-1,status=" + BatteryManager.BATTERY_STATUS_UNKNOWN;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		// Converts to a percent: level 45 on scale 50 gives 90; a missing level stays -1 (-1 * 100
		// / 100), and a non-positive scale leaves the raw level.
		return "level=" + (scale > 0 ? level * 100 / scale : level) + ",status=" + status;
	}
}
