/*
 * Resolves resource IDs by name at run time, so SDK code can find layouts, strings, views and
 * other resources of the app it is built into without compiling against that app's R class. Most
 * lookups call Resources.getIdentifier with the context's package, which returns 0 when no
 * resource of that name and type exists. Styleable entries are read by reflection from the nested
 * R$styleable class, and two helpers read values from the application's manifest meta-data.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 由于各个游戏资源R不同，导致直接用R获取资源名字不太方便
 * 所以定义该类按名字获取资源ID
 */
public class ResourceHelper {
    /**
     * Callers should check for 0, which getIdentifier returns for an unknown name, before
     * inflating or loading; the same holds for every getIdentifier-based method here.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout",
                context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string",
                context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style",
                context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id",
                context.getPackageName());
    }

    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color",
                context.getPackageName());
    }

    public static int getDimenId(Context context, String name) {
        return context.getResources().getIdentifier(name, "dimen",
                context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim",
                context.getPackageName());
    }

    public static int getArrayId(Context context, String name) {
        return context.getResources().getIdentifier(name, "array",
                context.getPackageName());
    }

    /**
     * The class is located as packageName + ".R$styleable", so the lookup depends on R being
     * generated in the package named by the context. Any failure, such as a missing class or
     * field, returns 0.
     */
    public static int getStyleableId(Context context, String name) {
        try {
            return (Integer) Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same reflective lookup as getStyleableId, but for the int[] attribute set, and it returns
     * null on any failure.
     */
    public static int[] getStyleableIntArray(Context context, String name) {
        try {
            return (int[]) Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" when the package lookup fails or there is no meta-data. When meta-data exists but
     * lacks the key, Bundle.getString returns null, so callers can also get null.
     */
    public static String getMetaDataString(Activity activity, String key) {
        String res = "";
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                res = metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns false when the key is missing, the value is not a boolean, or the package lookup
     * fails.
     */
    public static boolean getMetaDataBoolean(Activity activity, String key) {
        boolean res = false;
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                res = metaData.getBoolean(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return res;
    }
}
