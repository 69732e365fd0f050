package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draviza.sdk.draviza.FloatWindowView;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.PrefStore;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

/** J2: initSdk → event 1, config loaded and saved → event 31 → float window. */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest extends SdkTestBase {

    @Test
    public void initPublishesSuccessLoadsConfigAndShowsFloatWindow() {
        assertEquals(Arrays.asList("1", "31"), events);
        assertEquals("GET", configRequest.getMethod());
        assertEquals("/v1/configs", configRequest.getPath());
        assertEquals("1001", configRequest.getHeader("gameId"));
        assertEquals("2001", configRequest.getHeader("packageId"));
        assertEquals("tw", configRequest.getHeader("areaId"));
        String adId = configRequest.getHeader("adId");
        String signed = DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH") + "@1001@2001@1@tw@" + adId;
        assertEquals(Md5Util.md5(signed).toLowerCase(), configRequest.getHeader("sign"));

        assertEquals("https://manual.example/", PrefStore.getSdkConfig(activity).getGameManualUrl());
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        assertTrue(windows.getViews().get(windows.getViews().size() - 1) instanceof FloatWindowView);
    }

    @Test
    public void missingGameIdPublishesFailureWithReason() throws Exception {
        DraviZaSdk.defaultSdk().initSdk(activity, params().put("gameId", ""));
        assertEquals("2:please set SDKParamKey.GAME_ID param", events.get(events.size() - 1));
        DraviZaSdk.defaultSdk().initSdk(activity, params().put("game_region", ""));
        assertEquals("2:please set SDKParamKey.GAME_REGION param", events.get(events.size() - 1));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void guestLoginSettingIsKept() throws Exception {
        server.enqueue(new MockResponse().setBody(String.format(CONFIG, true)));
        DraviZaSdk.defaultSdk().initSdk(activity, params().put("guest_login_enable", false));
        assertFalse(activity.getSharedPreferences(PrefStore.GUEST_LOGIN_ENABLE, 0).getBoolean(PrefStore.GUEST_LOGIN_ENABLE, true));
    }
}
