/*
 * Covers the startup performed by SdkTestBase's setup: events 1 and 31 arrive in order, the config
 * GET carries the game headers and an MD5 sign, the config is saved, and a FloatWindowView is
 * added. Further tests check that init reports missing parameters through event 2 without
 * contacting the server. They also cover ResourceHelper's styleable lookup by name, DateUtil's
 * formatting and relative day in a fixed time zone, and that the guest-login flag passed to init
 * is stored.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.draviza.googlech.tw.R;
import com.draviza.sdk.draviza.FloatWindowView;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.ResourceHelper;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** initSdk → event 1, config loaded and saved → event 31 → float window. */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest extends SdkTestBase {

    @Test
    public void initPublishesSuccessLoadsConfigAndShowsFloatWindow() {
        // Setup already ran initSdk and waited for event 31; 1 must come before 31.
        assertEquals(Arrays.asList("1", "31"), events);
        assertEquals("GET", configRequest.getMethod());
        assertEquals("/v1/configs", configRequest.getPath());
        assertEquals("1001", configRequest.getHeader("gameId"));
        assertEquals("2001", configRequest.getHeader("packageId"));
        assertEquals("tw", configRequest.getHeader("areaId"));
        String adId = configRequest.getHeader("adId");
        // The signed string is the current hour as yyyyMMddHH, then gameId, packageId, a literal
        // 1, the region and the adId header, joined by "@". For example, at hour 2024030513 it
        // starts "2024030513@1001@2001@1@tw@".
        String signed = DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH") + "@1001@2001@1@tw@" + adId;
        assertEquals(Md5Util.md5(signed).toLowerCase(), configRequest.getHeader("sign"));

        // The gameManualUrl from SdkTestBase's CONFIG answer, read back from PrefStore, shows that
        // the config was saved.
        assertEquals("https://manual.example/", PrefStore.getSdkConfig(activity).getGameManualUrl());
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // The newest view in the shadow window manager must be the float window, because the base
        // config answers windowEnable true.
        assertTrue(windows.getViews().get(windows.getViews().size() - 1) instanceof FloatWindowView);
    }

    @Test
    public void missingGameIdPublishesFailureWithReason() throws Exception {
        // An empty gameId fails at once with event 2 naming GAME_ID; the next call then checks an
        // empty region the same way.
        DraviZaSdk.defaultSdk().initSdk(activity, params().put("gameId", ""));
        assertEquals("2:please set SDKParamKey.GAME_ID param", events.get(events.size() - 1));
        DraviZaSdk.defaultSdk().initSdk(activity, params().put("game_region", ""));
        assertEquals("2:please set SDKParamKey.GAME_REGION param", events.get(events.size() - 1));
        // Only the setup's config request reached the server, so a failed init sends nothing.
        assertEquals(1, server.getRequestCount());

        // a manifest without meta-data: the settings read as empty and init names what is missing
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        DraviZaSdk.defaultSdk().initSdk(activity, params().put("gameId", ResourceHelper.getMetaDataString(activity, "gameId"))
                .put("agreement_enable", ResourceHelper.getMetaDataBoolean(activity, "agreement_enable")));
        assertEquals("2:please set SDKParamKey.GAME_ID param", events.get(events.size() - 1));
    }

    @Test
    public void styleablesByNameAndDatesByTheLocalDay() {
        assertArrayEquals(R.styleable.RecyclerView, ResourceHelper.getStyleableIntArray(activity, "RecyclerView"));
        assertEquals(R.styleable.RecyclerView_spanCount, ResourceHelper.getStyleableId(activity, "RecyclerView_spanCount"));

        assertEquals("2024.03.05 13:45", DateUtil.parseAndFormat("2024-03-05 13:45:10", DateUtil.PATTERN_DATE_TIME, DateUtil.PATTERN_DOT_MINUTE));
        Date march5 = DateUtil.parseDate("2024-03-05 13:45:10", DateUtil.PATTERN_DATE_TIME);
        // The month start for March 5 equals midnight of March 1 in the default time zone.
        assertEquals(DateUtil.parseDate("2024-03-01", DateUtil.PATTERN_DATE).getTime(), DateUtil.getMonthStartMillis(march5));

        // Taipei's day starts at 16:00 UTC: today's first second there is today, the one before it yesterday
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so the finally block restores it for the tests that run
        // after this one.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // Local midnight today is a few hours or minutes ago, so the text must be a number
            // followed by 小时前 or 分钟前.
            assertTrue(DateUtil.formatRelativeTime(midnight.getTime()).matches("\\d+(小时|分钟)前"));
            // One second before midnight falls on the previous day and reads 昨天.
            assertEquals("昨天", DateUtil.formatRelativeTime(new Date(midnight.getTimeInMillis() - 1000)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void guestLoginSettingIsKept() throws Exception {
        // A second config answer is queued because this init makes its own config request.
        server.enqueue(new MockResponse().setBody(String.format(CONFIG, true)));
        DraviZaSdk.defaultSdk().initSdk(activity, params().put("guest_login_enable", false));
        // The default of true in getBoolean means a false result can only come from the stored
        // flag.
        assertFalse(activity.getSharedPreferences(PrefStore.GUEST_LOGIN_ENABLE, 0).getBoolean(PrefStore.GUEST_LOGIN_ENABLE, true));
    }
}
