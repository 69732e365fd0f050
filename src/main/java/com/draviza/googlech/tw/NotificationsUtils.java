/*
 * Checks whether the app may post notifications and opens the matching system settings page so the
 * user can turn them on; the caller decides when to ask.
 */
package com.draviza.googlech.tw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

/**
 * 通知权限：是否打开，以及打开系统设置页
 */
public class NotificationsUtils {

	public static boolean isNotificationEnabled(Context context)
	{
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public static void requestPermission(Activity activity)
	{
		Intent intent;
		// Android 8.0 and later have a per-app notification settings screen; older versions fall
		// back to the app details page, addressed by a package: URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
		}
		activity.startActivity(intent);
	}
}
