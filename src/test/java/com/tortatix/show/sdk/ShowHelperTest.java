/*
 * Tests ShowHelper against a MockWebServer bound to the port fixed in show173.base_url. That
 * property is set once per JVM before the classes that read it are loaded. Each test clears the
 * ShowHelper singleton by reflection, builds a fresh one and records the `what` code of every info
 * callback. Rec captures a callback's result or failure, and await idles the main looper until it
 * has one. The tests queue JSON answers in call order, then check the request paths and bodies,
 * the callback outcomes and the sequence of info codes.
 */
package com.tortatix.show.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tortatix.show.sdk.exception.NoArtistException;
import com.tortatix.show.sdk.exception.NoLoginExcpetion;
import com.tortatix.show.sdk.http.HttpCallBackListener;
import com.tortatix.show.sdk.model.Artist;
import com.tortatix.show.sdk.model.Result;
import com.tortatix.show.sdk.model.Rooms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** ShowHelper → HttpUtils → 173 server (MockWebServer), IjkShowPlay → player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShowHelperTest {
    static {
        // Runs when the test class loads, before any test touches ShowHelper.
        pointConstantsAtLocalPort();
    }

    /** Constants reads the base URL once: point it at a fixed local port before it loads. */
    public static void pointConstantsAtLocalPort() {
        // Only the first caller sets the property, so later loads keep the same port.
        if (System.getProperty("show173.base_url") == null) {
            // Binding port 0 lets the system choose a free port; the socket closes at the end of
            // the try, freeing the port for MockWebServer.
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("show173.base_url", "http://127.0.0.1:" + s.getLocalPort() + "/gamev/");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Either callback sets done. status stays 0 after success, and result stays null after
     * failure.
     */
    static class Rec<T> implements HttpCallBackListener<T> {
        T result;
        int status;
        Throwable ex;
        boolean done;

        @Override
        public void success(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void fail(int statusCode, Throwable ex) {
            status = statusCode;
            this.ex = ex;
            done = true;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final List<Integer> infos = new ArrayList<>();
    private ShowHelper helper;

    @Before
    public void setUp() throws Exception {
        // Binds to the port taken from the property, so the requests ShowHelper sends arrive here.
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(System.getProperty("show173.base_url")).getPort());
        // Clearing mInstance makes getInstance build a new helper, so no saved login or artist
        // leaks in from an earlier test.
        Field f = ShowHelper.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        helper = ShowHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.setInfoListener(new InfoListener() {
            @Override
            public void onInfo(int what, Object... objects) {
                infos.add(what);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Stops any playback a test started before the server goes away.
        helper.doStop();
        server.shutdown();
    }

    private void await(Rec<?> rec) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds. The final idle runs callbacks posted by
        // the answer that set done.
        for (int i = 0; i < 200 && !rec.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no answer", rec.done);
    }

    private void answer(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    @Test
    public void doStartPlaysArtistAudioThenChatsAndStops() throws Exception {
        // Two answers in order: the login's Sid and Uuid, then the artist info whose Audio URL
        // doStart returns.
        answer("{\"Result\":0,\"Sid\":\"s1\",\"Uuid\":\"u1\"}");
        answer("{\"Result\":0,\"Data\":{\"Audio\":\"http://127.0.0.1/live/r1.flv\",\"Nick\":\"Amy\","
                + "\"Roomid\":\"r1\",\"Subroomid\":\"sr1\",\"Uuid\":\"a1\"}}");
        Rec<String> start = new Rec<>();
        helper.doStart("g1", "acc1", "Bob", start);
        await(start);

        assertEquals("http://127.0.0.1/live/r1.flv", start.result);
        RecordedRequest login = server.takeRequest();
        assertEquals("/gamev/login", login.getPath());
        // The login is form-encoded from the game id, account and nick given to doStart.
        assertEquals("gameId=g1&account=acc1&nick=Bob", login.getBody().readUtf8());
        RecordedRequest info = server.takeRequest();
        assertEquals("/gamev/getinfo", info.getPath());
        // roomId is empty because doStart was given none; sid and uuid come from the login answer.
        assertTrue(info.getBody().readUtf8().startsWith("sid=s1&uuid=u1&gameId=g1&roomId=&nick=Bob"));
        // login, artist, play request, keep-alive, then the player's audio rendering start
        assertEquals(Arrays.asList(1000, 1002, 1004, 1005, 1008, 2003, 1009), infos);
        assertTrue(helper.isAudioPlaying());

        answer("{\"Result\":0}");
        Rec<Result> chat = new Rec<>();
        helper.sendChat("hello", chat);
        await(chat);
        assertTrue(chat.result.isSuccessful());
        String body = server.takeRequest().getBody().readUtf8();
        // The chat carries the room and sub-room from the artist info, plus the artist's nick and
        // id.
        assertTrue(body, body.contains("roomId=r1&subRoomId=sr1&word=hello&nick=Bob&artistNick=Amy&artistId=a1"));

        helper.doStop();
        assertFalse(helper.isAudioPlaying());
        // Entries 7 to 9, the three infos after the seven from doStart, are what doStop adds.
        assertEquals(Arrays.asList(1012, 1013, 1010), infos.subList(7, 10));
    }

    @Test
    public void roomListAndScheduleReturnServerData() throws Exception {
        answer("{\"Result\":0,\"Sid\":\"s2\",\"Uuid\":\"u2\"}");
        // Rooms come from the second answer; the first is consumed by the login.
        answer("{\"Result\":0,\"Rooms\":[{\"Roomid\":\"r7\",\"Roomname\":\"Night show\"}]}");
        Rec<Rooms> rooms = new Rec<>();
        helper.getRoomList("g1", "acc2", "Bob", rooms);
        await(rooms);
        assertEquals("Night show", rooms.result.getRooms().get(0).getRoomname());

        String schedule = "{\"Result\":0,\"Schedule\":[{\"Nick\":\"Amy\",\"Time\":\"20:00\"}]}";
        answer(schedule);
        Rec<String> sched = new Rec<>();
        helper.getSchedule("g1", "acc2", "Bob", sched);
        await(sched);
        // The schedule reaches the callback as the raw answer body, not parsed.
        assertEquals(schedule, sched.result);
        assertEquals("/gamev/login", server.takeRequest().getPath());
        assertEquals("/gamev/getgamerooms", server.takeRequest().getPath());
        // the saved login is reused: the schedule needs no second login
        RecordedRequest req = server.takeRequest();
        assertEquals("/gamev/getschedule", req.getPath());
        // Only sid and uuid from the first login and the game id are sent.
        assertEquals("sid=s2&uuid=u2&gameId=g1", req.getBody().readUtf8());
    }

    @Test
    public void savedLoginIsKeptPerGameAndDroppedWhenRefused() throws Exception {
        answer("{\"Result\":0,\"Sid\":\"s4\",\"Uuid\":\"u4\"}");
        answer("{\"Result\":0,\"Rooms\":[]}");
        Rec<Rooms> rooms = new Rec<>();
        helper.getRoomList("g1", "acc4", "Bob", rooms);
        await(rooms);
        // another game id logs in anew; its session is refused (expired)
        answer("{\"Result\":0,\"Sid\":\"s5\",\"Uuid\":\"u5\"}");
        // Result 2 is a refusal inside an HTTP 200 answer, so fail receives status 200.
        answer("{\"Result\":2}");
        Rec<String> refused = new Rec<>();
        helper.doStart("g2", "acc4", "Bob", refused);
        await(refused);
        assertEquals(200, refused.status);
        // the refused session is not reused: the next start logs in again
        answer("{\"Result\":0,\"Sid\":\"s6\",\"Uuid\":\"u6\"}");
        answer("{\"Result\":2}");
        Rec<String> again = new Rec<>();
        helper.doStart("g2", "acc4", "Bob", again);
        await(again);
        List<String> paths = new ArrayList<>();
        // Six requests in order: a login and a room list for g1, then a login and a getinfo for
        // each start of g2.
        for (int i = 0; i < 6; i++) {
            paths.add(server.takeRequest().getPath());
        }
        assertEquals(Arrays.asList("/gamev/login", "/gamev/getgamerooms", "/gamev/login", "/gamev/getinfo",
                "/gamev/login", "/gamev/getinfo"), paths);
    }

    @Test
    public void errorPaths() throws Exception {
        Rec<String> noGame = new Rec<>();
        // An empty game id or a null account fails at once with status -1, before any request, so
        // no await is needed.
        helper.doStart("", "acc3", "Bob", noGame);
        Rec<String> noAccount = new Rec<>();
        helper.doStart("g1", null, "Bob", noAccount);
        assertEquals(-1, noGame.status);
        assertEquals(-1, noAccount.status);

        Rec<Artist> artist = new Rec<>();
        // Before any login, getInfo fails with NoLoginExcpetion and status -1; sendChat fails with
        // NoArtistException because no artist is known.
        helper.getInfo(artist);
        assertEquals(-1, artist.status);
        assertTrue(artist.ex instanceof NoLoginExcpetion);
        Rec<Result> chat = new Rec<>();
        helper.sendChat("hi", chat);
        assertTrue(chat.ex instanceof NoArtistException);

        // An HTTP 503 on the login passes 503 to fail.
        server.enqueue(new MockResponse().setResponseCode(503));
        Rec<String> start = new Rec<>();
        helper.doStart("g1", "acc3", "Bob", start);
        await(start);
        assertEquals(503, start.status);
        // the connection drops in the answer's body: a failure too
        server.enqueue(new MockResponse().setBody("{\"Result\":0,\"Sid\":\"s3\",\"Uuid\":\"u3\"}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Rec<String> dropped = new Rec<>();
        helper.doStart("g1", "acc3", "Bob", dropped);
        await(dropped);
        // A body cut off mid-answer fails with -1 and leaves the helper logged out, and 1003 is
        // among the recorded infos.
        assertEquals(-1, dropped.status);
        assertFalse(helper.isLogin());
        assertTrue(infos.contains(1003));
    }
}
