/*
 * Drives UnityPlayerActivity through the methods Unity calls on it and checks what each one
 * causes: dialogs shown, permission requests, activities started, files written, HTTP requests
 * reaching a MockWebServer, and the strings that land in UnityPlayer.messages. Before every test,
 * start() launches a fresh activity through UnityPlayerActivityTest.launch and empties the message
 * list. After every test, close() destroys that activity through the same helper. Much of the
 * activity's work is posted to the main looper, so tests drain it with idle() before looking at
 * dialogs or results. Results that come back from background network work are polled with
 * waitMessage instead.
 */
package com.draviza.googlech.tw;

import static com.draviza.googlech.tw.UnityPlayerActivityTest.SDK;
import static com.draviza.googlech.tw.UnityPlayerActivityTest.waitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.draviza.sdk.event.EventPublisher;
import com.tortatix.show.sdk.ShowHelperTest;
import com.tortatix.show.sdk.utils.Constants;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The calls Unity makes on UnityPlayerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallsTest {

    /**
     * Each test gets a new folder that is deleted afterwards; it holds the picked images, the
     * videos and the target directories for TakePicture and TakeVideo.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UnityPlayerActivity activity;

    static {
        // Constants reads the 173 base URL once: a fixed local port for the whole run
        ShowHelperTest.pointConstantsAtLocalPort();
    }

    @Before
    public void start() {
        // launch clears the message list before setup, but setup itself runs the activity's
        // start-up, which can already send messages.
        activity = UnityPlayerActivityTest.launch(UnityPlayerActivity.class).get();
        // Clearing again here drops those start-up messages, so assertions such as messages.get(0)
        // count from the test's own first call.
        UnityPlayer.messages.clear();
    }

    @After
    public void close() {
        // A throwaway instance is created only to reach close(), which destroys the controller
        // that launch stored in a static field.
        new UnityPlayerActivityTest().close();
    }

    private void idle() {
        // Runs every task queued on the main looper now, so posted dialog shows and click
        // callbacks have happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(AlertDialog dialog, int which) {
        // The button is looked up on the live dialog, so the dialog must already be showing;
        // idle() then runs whatever the click handler posted.
        dialog.getButton(which).performClick();
        idle();
    }

    // Login() asks for the phone/storage permissions first, then opens the login screen;
    // later checks report the granted permissions and open it no more
    @Test
    public void login() {
        // Login does not request permissions straight away; it first shows a tips dialog, and only
        // its positive button goes on to the request.
        activity.Login();
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("溫馨提示", shadowOf(tips).getTitle().toString());
        click(tips, DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the activity's requestPermissions call, so the request code and
        // permissions can be read back and replayed into onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE, request.requestCode);
        // Robolectric also records the permission request as a started activity with this action;
        // the following null check proves the login screen has not been opened yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Granting in the shadow application makes later permission checks pass, which is what
        // lets the result callback go on to the login screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The login screen opens only now, after the grant.
        assertEquals("com.draviza.sdk.common.MAPIAccountActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Event code 4 carries the token, and the activity turns it into a login:result=0 callback
        // that carries the same token.
        EventPublisher.instance().publish(4, "tk1"); // as the login screen does on success
        assertEquals(SDK + "login:result=0,token=tk1)", UnityPlayer.messages.get(0));
        // With both permissions granted, the two checks return true without requesting anything,
        // as the final null check confirms.
        assertTrue(activity.CheckMustPermissions(AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE));
        assertTrue(activity.CheckMustPermissions(AndroidTool.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // back key asks (CustomDialog), cancel keeps the game, confirm finishes it
    @Test
    public void exit() {
        // onKeyDown returns true for the back key, so the key is consumed. The confirm dialog is
        // posted and only shows after idle().
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog and leaves the activity running.
        dialog.findViewById(com.draviza.sdk.R.id.negativeButton).performClick();
        assertFalse(activity.isFinishing());
        // Exit() from Unity brings up the same dialog that the back key does.
        activity.Exit();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming finishes the activity and sends exit:result=0 to Unity.
        dialog.findViewById(com.draviza.sdk.R.id.positiveButton).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(UnityPlayer.messages.contains(SDK + "exit:result=0)"));
    }

    // device info
    @Test
    public void deviceInfo() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB total memory. GetRAM reports it in MiB: 3 × 1024³ / 1024² = 3072.
        memory.totalMem = 3L * 1024 * 1024 * 1024;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memory);
        assertEquals(3072f, activity.GetRAM(), 0f);
        int freq = activity.GetCPUFreq();
        // The result must match the value cached in AndroidTool.MaxCPUFreq and must not be
        // negative.
        assertTrue(freq >= 0 && freq == AndroidTool.MaxCPUFreq);
        // A sticky battery broadcast is what the activity reads. Level 40 out of scale 50 becomes
        // 40 × 100 / 50 = 80 percent, and BATTERY_STATUS_CHARGING is 2, giving
        // "level=80,status=2".
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("level=80,status=2", activity.GetMonitorBatteryState());
        assertTrue(activity.IsNotificationEnabled());
        // RequestPermission sends the user to the app's notification settings screen rather than
        // asking at runtime.
        activity.RequestPermission();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("com.draviza.googlech.tw", activity.GetPacketName());
        // With 3 GiB, Bomb leaves the activity running.
        activity.Bomb();
        assertFalse(activity.isFinishing());
        // The same MemoryInfo object that was handed to the shadow is changed to 1 GiB. With that
        // amount, Bomb finishes the activity, so its memory cut-off lies somewhere between 1 and 3
        // GiB.
        memory.totalMem = 1024L * 1024 * 1024;
        activity.Bomb();
        assertTrue(activity.isFinishing());
    }

    // granted → true; denied for good → the settings dialog → app settings, then asked again;
    // an interrupted request (empty results) is a cancel
    @Test
    public void permissionResults() {
        // Empty permission and result arrays are what Android delivers when a request is
        // interrupted. The activity treats this as a cancel, so the camera permission is still
        // missing.
        activity.onRequestPermissionsResult(AndroidTool.PERMISSIONS_REQUEST_CAMERA, new String[0], new int[0]);
        // The check returns false and issues a new camera request, which is read back on the next
        // line.
        assertFalse(activity.CheckMustPermissions(AndroidTool.PERMISSIONS_REQUEST_CAMERA));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidTool.PERMISSIONS_REQUEST_CAMERA, request.requestCode);
        // A denial here leads to the dialog that points the user to the system settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("設置"));
        // The positive button opens this app's details settings through startActivityForResult
        // with the camera request code, so the return comes back to the activity under that code.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(AndroidTool.PERMISSIONS_REQUEST_CAMERA, settings.requestCode);

        // Once the permission is granted, the same check passes with no further dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(activity.CheckMustPermissions(AndroidTool.PERMISSIONS_REQUEST_CAMERA));
    }

    // TakePicture from the album → .jpg + _mini.jpg → Unity; TakeVideo from the album → copy → Unity;
    // TakePicture with the camera → .jpg + _mini.jpg → Unity; what can't be saved or copied is not reported;
    // TakeVideo with the camera below API 24 → the file is the camera's output
    @Test
    public void takePictureAndVideo() throws Exception {
        // A 640×480 red PNG plays the image the user picks from the album.
        File picked = tmp.newFile("picked.png");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picked);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The trailing slash matters: the output paths are dir + name + ".jpg" and dir + name +
        // "_mini.jpg", as the asserts below show.
        String dir = tmp.getRoot().getAbsolutePath() + "/";

        // With false the picture comes from the album, so an ACTION_PICK intent is started for a
        // result.
        activity.TakePicture(dir, "head", false, 0, 100000, "OnPhoto", "Camera", "OnLog");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked file's uri is delivered as the OK result. The activity then writes a full
        // image and a _mini image and calls Unity's object and method with the name:
        // "Camera.OnPhoto(head)".
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(new File(dir + "head.jpg").length() > 0);
        assertTrue(new File(dir + "head_mini.jpg").length() > 0);
        assertEquals("Camera.OnPhoto(head)", UnityPlayer.messages.get(0));
        // empty.jpg has zero bytes and cannot be decoded. Nothing is saved, so no callback is sent
        // and the message count stays at 1.
        activity.TakePicture(dir, "bad", false, 0, 100000, "OnPhoto", "Camera", "OnLog");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.newFile("empty.jpg"))));
        assertEquals(1, UnityPlayer.messages.size());

        // 2048 zero bytes stand for the chosen video. The copy must match this length exactly.
        File video = tmp.newFile("clip.mp4");
        FileOutputStream v = new FileOutputStream(video);
        v.write(new byte[2048]);
        v.close();
        activity.TakeVideo(dir, "movie", false, "OnVideo", "Camera", "OnLog", 1, 4096, 10);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        assertEquals(2048, new File(dir + "movie.mp4").length());
        // The copy is named movie.mp4 in dir, and Unity receives "1movie.mp4".
        assertEquals("Camera.OnVideo(1movie.mp4)", UnityPlayer.messages.get(1));
        // "clip" is an empty file with no extension. It is not reported, so only two messages
        // exist.
        activity.TakeVideo(dir, "movie2", false, "OnVideo", "Camera", "OnLog", 1, 4096, 10);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.newFile("clip"))));
        assertEquals(2, UnityPlayer.messages.size());

        // the camera app writes its photo to EXTRA_OUTPUT, the app's FileProvider uri
        String files = activity.getFilesDir().getAbsolutePath() + "/";
        // With true the camera is used. The activity hands the camera app an output uri and later
        // reads the photo back from that location.
        activity.TakePicture(files, "cam1", true, 0, 100000, "OnPhoto", "Camera", "OnLog");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Writing a JPEG through the content resolver to the EXTRA_OUTPUT uri does what the camera
        // app would do.
        OutputStream photo = activity.getContentResolver().openOutputStream(
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, photo);
        photo.close();
        // The result intent is empty because the photo is already at the output uri. The activity
        // saves cam1.jpg and cam1_mini.jpg and reports cam1.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertTrue(new File(files + "cam1.jpg").length() > 0);
        assertTrue(new File(files + "cam1_mini.jpg").length() > 0);
        assertEquals("Camera.OnPhoto(cam1)", UnityPlayer.messages.get(2));

        // an app targeting 23 takes the below-24 branch; Android then asks the media scanner for the file's uri
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The target SDK is lowered only around the TakeVideo call, because the branch is chosen
        // during that call. It is restored straight away so the rest of the run keeps the real
        // value.
        int target = activity.getApplicationInfo().targetSdkVersion;
        activity.getApplicationInfo().targetSdkVersion = 23;
        activity.TakeVideo(dir, "rec", true, "OnVideo", "Camera", "OnLog", 1, 4096, 10);
        activity.getApplicationInfo().targetSdkVersion = target;
        capture = shadowOf(activity).getNextStartedActivityForResult();
        // On this path EXTRA_OUTPUT is a plain file uri for dir + "rec.mp4", not a provider uri.
        assertEquals(Uri.fromFile(new File(dir + "rec.mp4")), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** the media scanner Android asks for a file uri's media uri; here it answers with the file uri */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returning true marks the provider as loaded; Robolectric registers it under
         * MediaStore.AUTHORITY.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Query, type, insert, delete and update answer nothing, because only call() is used.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    // the web page dialog
    @Test
    public void webDialog() {
        // The page opens in a dialog posted to the main looper, so idle() comes before the check.
        activity.OpenLaohuWebView("http://127.0.0.1/notice");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewActivity && dialog.isShowing());
        // The dialog's WebView must have loaded exactly the URL that was passed in.
        assertEquals("http://127.0.0.1/notice", shadowOf(findWebView(dialog)).getLastLoadedUrl());
    }

    /**
     * Assumes the WebView is the first child of the dialog's content view; any other layout makes
     * the cast fail.
     */
    private static WebView findWebView(Dialog dialog) {
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    // getRoomList from the activity → 173 login + room list on the server → Unity
    @Test
    public void showRoomList() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), new URL(Constants.LOGIN_URL).getPort());
        // Responses are served in order: first the login, which gives Sid s1 and Uuid u1, then the
        // room list with one room, 88.
        server.enqueue(new MockResponse().setBody("{\"Result\":0,\"Sid\":\"s1\",\"Uuid\":\"u1\"}"));
        server.enqueue(new MockResponse().setBody("{\"Result\":0,\"Rooms\":[{\"RoomId\":\"88\"}]}"));
        // The requests run in the background, so the result is polled for.
        activity.getRoomList("g1", "acc", "nick");
        assertTrue(waitMessage("PlatformSDKListener.OnShowSDKRoomlist("));
        assertTrue(server.takeRequest().getPath().endsWith("/login"));
        // The room list request must carry the sid that the login returned.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("sid=s1"));
        // Key 1021 reports that the room list was fetched; the info text ends with a newline
        // before the closing bracket.
        assertTrue(UnityPlayer.messages.contains(SDK + "onShowSDKInfo:key=1021,info=获取房间列表成功\n)"));
        // Shutting the server down frees the fixed port for later tests.
        server.shutdown();
    }

    // OSS upload before init does nothing; after InitAliYunByData the PUT reaches the server → Unity;
    // a download is written to the given path → Unity, or fails → Unity
    @Test
    public void aliyunUpload() throws Exception {
        File file = tmp.newFile("voice.amr");
        FileOutputStream out = new FileOutputStream(file);
        out.write("voice".getBytes());
        out.close();
        // Before InitAliYunByData, UploadFile sends no request and no callback.
        activity.UploadFile("v/1.amr", file.getAbsolutePath());
        assertTrue(UnityPlayer.messages.isEmpty());

        MockWebServer server = new MockWebServer();
        // The PUT is answered with an ETag and a request id header. The server is started only
        // after this response is queued.
        server.enqueue(new MockResponse().setHeader("ETag", "\"e1\"").setHeader("x-oss-request-id", "r1"));
        server.start();
        // The endpoint is the local server and the bucket is "voices".
        activity.InitAliYunByData("ak", "sk", "http://127.0.0.1:" + server.getPort(), "voices");
        activity.UploadFile("v/1.amr", file.getAbsolutePath());
        // The upload runs off the test thread, so the request is waited for for up to 10 seconds.
        // If none arrives, put is null and the next line fails.
        RecordedRequest put = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT", put.getMethod());
        assertEquals("voice", put.getBody().readUtf8());
        // The upload result key=…,result=0 reaches Unity asynchronously.
        assertTrue(waitMessage(SDK + "aliyun_upload:key=v/1.amr,result=0)"));

        // One body is queued for each of the two downloads.
        server.enqueue(new MockResponse().setBody("voice"));
        server.enqueue(new MockResponse().setBody("voice"));
        // A separate AliYunSDK on the same activity, set up the same way, tests downloads apart
        // from the activity's own instance.
        AliYunSDK aliyun = new AliYunSDK(activity);
        aliyun.InitAliYunByData("ak", "sk", "http://127.0.0.1:" + server.getPort(), "voices");
        // The target's parent directory "missing" does not exist, so the file cannot be written
        // and the result is 5.
        aliyun.DownloadFile("voices", "v/1.amr", tmp.getRoot() + "/missing/1.amr", true);
        assertTrue(waitMessage(SDK + "aliyun_download:key=v/1.amr,result=5)"));
        File got = new File(tmp.getRoot(), "got.amr");
        // This target directory exists, so the 5-byte body "voice" is written there and result=0
        // is sent.
        aliyun.DownloadFile("voices", "v/1.amr", got.getAbsolutePath(), true);
        assertTrue(waitMessage(SDK + "aliyun_download:key=v/1.amr,result=0)"));
        assertEquals(5, got.length());
        server.shutdown();
    }
}
