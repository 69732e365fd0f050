/*
 * Checks how IAlviVanConferenceCallback routes voice events. With no registered callback they
 * become Unity messages for the object named in api.m_strCallbackName. With a callback set they go
 * to that callback instead, and member lists arrive split into arrays.
 */
package com.alvivan.voiceengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** voice engine events go to Unity's object, or to a registered callback instead. */
@RunWith(RobolectricTestRunner.class)
public class IAlviVanConferenceCallbackTest {

    @After
    public void tearDown() {
        // Both routing inputs are static, so each test resets them and the recorded messages to
        // stay independent of the others.
        IAlviVanConferenceCallback.callBack = null;
        api.m_strCallbackName = null;
        UnityPlayer.messages.clear();
    }

    @Test
    public void eventsReachUnityObjectNamedInApi() {
        api.m_strCallbackName = "VoiceManager";
        IAlviVanConferenceCallback.onEvent(3, -1);
        IAlviVanConferenceCallback.OnCommonEventStatus(7, "user9", 1);
        IAlviVanConferenceCallback.OnMemberChangeMsg("a,b");
        // Expected formats: onEvent joins type and error code with an underscore, status events
        // join their three values with commas, and member changes pass the list text as is.
        assertEquals(Arrays.asList(
                "VoiceManager.OnAlviVanCallEvent(3_-1)",
                "VoiceManager.OnCommonStatusEvent(7,user9,1)",
                "VoiceManager.OnMemberChangeEvent(a,b)"), UnityPlayer.messages);

        // An empty object name sends nothing, so the count stays at the three messages above.
        api.m_strCallbackName = "";
        IAlviVanConferenceCallback.onEvent(3, 0);
        assertEquals(3, UnityPlayer.messages.size());
    }

    @Test
    public void registeredCallbackGetsEventsAndSplitMembers() {
        api.m_strCallbackName = "VoiceManager";
        final List<String> got = new ArrayList<>();
        final String[][] members = new String[1][];
        IAlviVanConferenceCallback.callBack = new AlviVanCallBackInterface() {
            @Override
            public void onCallEvent(int eventType, int iErrorCode) {
                got.add("call " + eventType + " " + iErrorCode);
            }

            @Override
            public void OnCommonEventStatus(int eventType, String strUserID, int iStatus) {
                got.add("status " + eventType + " " + strUserID + " " + iStatus);
            }

            @Override
            public void OnMemberChangeMsg(String[] userIds) {
                members[0] = userIds;
            }
        };
        IAlviVanConferenceCallback.onEvent(3, 0);
        IAlviVanConferenceCallback.OnCommonEventStatus(7, "user9", 1);
        // "u1,u2,u3" must reach the callback split on commas into a three-element array.
        IAlviVanConferenceCallback.OnMemberChangeMsg("u1,u2,u3");
        assertEquals(Arrays.asList("call 3 0", "status 7 user9 1"), got);
        assertArrayEquals(new String[]{"u1", "u2", "u3"}, members[0]);
        // With a callback registered nothing goes to Unity, even though an object name is set.
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
