/*
 * Drives the customer-service screens the way a game does: a user is logged in,
 * openCustomerService is called on a plain host activity, and the activity it started is built and
 * set up. Each test queues mock server replies before the click that sends a request, then reads
 * the recorded requests back in order to check path, method, headers and JSON body. The tests
 * cover submitting a question (with a photo upload and with the role saved in PrefStore), the
 * my-questions list with delete, reply, rating and close, and the empty pending-orders tab. Where
 * a result is handled asynchronously, waitFor runs before the assertion on a toast, an adapter
 * count or a published event.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.customerservice.MAPIQuestionReplyActivity;
import com.draviza.sdk.customerservice.RatingDialog;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.PrefStore;

import java.io.OutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** customer service, opened as the game opens it. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest extends ScreenTestBase {

    /**
     * One question with id 7, status REPLYED and one unread reply; the close step reuses this text
     * with the status replaced by FINISHED for the reloaded list.
     */
    private static final String QUESTIONS = "{\"code\":0,\"data\":{\"list\":[{\"id\":7,\"content\":\"儲值沒有到帳\","
            + "\"createdTime\":\"2026-12-10 10:00\",\"status\":\"REPLYED\",\"type\":\"RECHARGE\",\"unreadReply\":1}]}}";
    /**
     * A staff reply (fromUser 1) with id 70 on question 7 and no star yet; id 70 is the one the
     * rating request later targets.
     */
    private static final String STAFF_REPLY = "{\"id\":70,\"questionId\":7,\"content\":\"已為您補發\",\"fromUser\":1,\"star\":0,"
            + "\"managerAccount\":\"gm01\"}";

    /**
     * Logs in first; later assertions expect accessToken tok-1 on the submit and userId u1 on the
     * list query and in the photo key.
     */
    private Activity openCustomerService(SDKParams params) throws Exception {
        loginUser("912345678", "");
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DraviZaSdk.defaultSdk().openCustomerService(host, params);
        // The SDK only starts an intent on the host, so the intent is taken from the host and used
        // to build the real activity with its extras.
        return Robolectric.buildActivity(MAPICustomerServiceActivity.class, nextStarted(host)).setup().get();
    }

    @Test
    public void submitQuestionWithTheGamesRole() throws Exception {
        // Role and zone are passed as SDKParams here, and the submitted body must carry roleId r9
        // and serverName from these values.
        SDKParams params = new SDKParams().put("role_id", "r9").put("role_name", "勇者").put("zone_id", "s1").put("zone_name", "一服");
        Activity activity = openCustomerService(params);
        click(activity, R.id.question_type_layout);
        pickItem(0);
        type(activity, R.id.input_content_et, "儲值沒有到帳");

        // one photo from the album: compressed, put to the photo endpoint, its key in picUrl
        System.setProperty("draviza.photo_endpoint", "http://127.0.0.1:" + server.getPort() + "/");
        // Storage permission is granted to the application before any image is picked from the
        // album.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // A real 640x480 blue PNG is written into the media store so the picked Uri resolves to
        // readable image data.
        Uri gallery = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        OutputStream out = context.getContentResolver().openOutputStream(gallery);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final RecyclerView photos = activity.findViewById(R.id.add_photo_list);
        // an image the album gives no file path for is refused with a message
        Uri noPath = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // Setting DATA to null and updating clears the file path of this second entry, the case
        // the screen must refuse.
        image.putNull(MediaStore.Images.Media.DATA);
        context.getContentResolver().update(noPath, image, null, null);
        // Slot 0 of the photo list is the add slot while no photo is attached; tapping it starts a
        // pick for result.
        photos.getChildAt(0).findViewById(R.id.comment_image).performClick();
        Intent pickNoPath = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Feeding back the pathless Uri must end in the unable-to-obtain-image toast and send
        // nothing; waitFor is needed because the result is handled asynchronously.
        shadowOf(activity).receiveResult(pickNoPath, Activity.RESULT_OK, new Intent().setData(noPath));
        final String unavailable = activity.getString(R.string.bbg_tips_unable_obtain_image);
        waitFor(() -> unavailable.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        photos.getChildAt(0).findViewById(R.id.comment_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The second tap on the add slot must launch an ACTION_PICK intent, the album picker.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Two replies are queued in call order: the credentials from the token endpoint first,
        // then the storage answer to the PUT with an ETag and a request id.
        reply("{\"code\":0,\"data\":{\"credentials\":{\"accessKeyId\":\"STS.k\",\"accessKeySecret\":\"s\",\"securityToken\":\"t\"}}}");
        server.enqueue(new MockResponse().setHeader("ETag", "\"e1\"").setHeader("x-oss-request-id", "r1"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gallery));
        // The first request recorded must be the token fetch, which also shows the refused image
        // sent no request.
        assertEquals("/v1/files/token", request().getPath());
        RecordedRequest put = request();
        assertEquals("PUT", put.getMethod());
        // The key is whatever follows the bucket path, for example sdk/1001/services/u1 followed
        // by digits and .jpg, with u1 the same id the list query uses.
        String key = put.getPath().substring("/sgzsdk-oss/".length());
        assertTrue(key, key.matches("sdk/1001/services/u1\\d+\\.jpg"));
        // The first two body bytes read as an unsigned short must be 0xFFD8, the JPEG start
        // marker, so the PNG was re-encoded as JPEG before upload.
        assertEquals(0xFFD8, put.getBody().readShort() & 0xFFFF); // a JPEG

        // After the upload the list grows from one add slot to the photo plus a fresh add slot,
        // and slot 0 now shows a drawable.
        waitFor(() -> photos.getAdapter().getItemCount() == 2); // the photo, then a new add slot
        assertNotNull(((ImageView) photos.getChildAt(0).findViewById(R.id.comment_image)).getDrawable());
        reply("{\"code\":0}");
        // The queued code 0 reply answers this submit.
        click(activity, R.id.submit_button);

        RecordedRequest request = request();
        assertEquals("/v1/complaints", request.getPath());
        // The login token travels as the accessToken header, not in the body.
        assertEquals("tok-1", request.getHeader("accessToken"));
        JSONObject body = body(request);
        assertEquals("RECHARGE", body.getString("type"));
        assertEquals("儲值沒有到帳", body.getString("content"));
        assertEquals("r9", body.getString("roleId"));
        assertEquals("一服", body.getString("serverName"));
        // picUrl is the uploaded key prefixed with the image host, not with the storage endpoint
        // the PUT went to.
        assertEquals("http://image.gamesdk.example/" + key, body.getString("picUrl"));
        // Event 101 follows a successful submit, after which the content field is emptied.
        waitFor(() -> events.contains("101"));
        assertTrue(events.contains("101"));
        assertEquals("", ((TextView) activity.findViewById(R.id.input_content_et)).getText().toString());
    }

    @Test
    public void submitQuestionNeedsTypeAndTextAndTakesTheSavedRole() throws Exception {
        // With null params the role saved in PrefStore is the one the screen must send.
        RoleInfo role = new RoleInfo();
        role.setRoleId("r5");
        role.setRoleName("法師");
        role.setZoneId("s2");
        role.setZoneName("二服");
        PrefStore.setRoleInfo(context, role);
        Activity activity = openCustomerService(null);
        // Submitting with no type chosen is refused first; after picking a type the empty content
        // is refused; neither reaches the server.
        click(activity, R.id.submit_button);
        assertEquals(activity.getString(R.string.mapi_question_choose_question_type), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.question_type_layout);
        // Type index 1 maps to ACCOUNT in the body, as index 0 mapped to RECHARGE.
        pickItem(1);
        click(activity, R.id.submit_button);
        assertEquals(activity.getString(R.string.bbg_tips_feedback_content_can_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        type(activity, R.id.input_content_et, "帳號被盜");
        reply("{\"code\":0}");
        click(activity, R.id.submit_button);
        JSONObject body = body(request());
        assertEquals("ACCOUNT", body.getString("type"));
        assertEquals("r5", body.getString("roleId"));
        // serverId s2 comes from the saved zone id.
        assertEquals("s2", body.getString("serverId"));
    }

    @Test
    public void myQuestionReplyRateAndClose() throws Exception {
        Activity activity = openCustomerService(null);
        // Queued before the tab click, because switching to my questions requests the list at
        // once.
        reply(QUESTIONS);
        click(activity, R.id.tab_my_questions);
        RecordedRequest list = request();
        assertEquals("/v1/complaints/list", list.getRequestUrl().encodedPath());
        // userId is a query parameter, so the path is compared through encodedPath, which leaves
        // the query out.
        assertEquals("u1", list.getRequestUrl().queryParameter("userId"));
        final ListView questions = activity.findViewById(R.id.question_list_view);
        waitFor(() -> questions.getAdapter().getCount() == 1);
        View question = questions.getAdapter().getView(0, null, questions);
        // A REPLYED question shows the replied status text in its row.
        assertEquals(activity.getString(R.string.bbg_text_replied_status),
                ((TextView) question.findViewById(R.id.status_tv)).getText().toString());

        // the server refuses to remove it: it stays in the list
        reply("{\"code\":1,\"desc\":\"busy\"}");
        // Delete is sent only after the confirm dialog's positive button; a code 1 answer shows
        // its desc as a toast and the row stays.
        question.findViewById(R.id.delete_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The question id goes in the DELETE path.
        assertEquals("DELETE /v1/complaints/7 HTTP/1.1", request().getRequestLine());
        waitFor(() -> "busy".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, questions.getAdapter().getCount());

        // open the question: its replies
        questions.performItemClick(question, 0, 0);
        // The item click starts the reply screen, which fetches replies for question 7 as it
        // starts, so this reply is queued before the activity is built.
        reply("{\"code\":0,\"data\":{\"list\":[" + STAFF_REPLY + "]}}");
        Activity replyActivity = Robolectric.buildActivity(MAPIQuestionReplyActivity.class, nextStarted(activity)).setup().get();
        assertEquals("/v1/replications/7", request().getRequestUrl().encodedPath());
        assertEquals("儲值沒有到帳", ((TextView) replyActivity.findViewById(R.id.content_tv)).getText().toString());
        final ListView replies = replyActivity.findViewById(R.id.listview);
        // The reply list holds the question as a header row plus one row per reply, so one staff
        // reply gives a count of 2.
        waitFor(() -> replies.getAdapter().getCount() == 2); // header + the staff reply

        // reply to it
        type(replyActivity, R.id.input_content_et, "收到了，謝謝");
        // Two replies are queued: the answer to the send, then the reloaded reply list that now
        // includes the user's reply, raising the count to 3.
        reply("{\"code\":0}");
        reply("{\"code\":0,\"data\":{\"list\":[" + STAFF_REPLY + ",{\"id\":71,\"questionId\":7,\"content\":\"收到了，謝謝\",\"fromUser\":0}]}}");
        click(replyActivity, R.id.send_button);
        RecordedRequest sent = request();
        assertEquals("/v1/replications", sent.getPath());
        JSONObject body = body(sent);
        assertEquals("7", body.getString("questionId"));
        assertEquals("收到了，謝謝", body.getString("content"));
        // fromUser 0 marks the user's side, as on the user's reply in the reloaded list, against 1
        // on the staff reply.
        assertEquals("0", body.getString("fromUser"));
        // Consumes the reload request so the next request read is the rating call.
        request();
        waitFor(() -> replies.getAdapter().getCount() == 3);
        assertEquals(3, replies.getAdapter().getCount());

        // rate the staff reply: no star is refused, four stars are sent
        View staffReply = replies.getAdapter().getView(1, null, replies);
        // Row 1 is the staff reply, row 0 being the header.
        staffReply.findViewById(R.id.left_rating_layout).performClick();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        // Submitting with zero stars shows a tip and leaves the dialog open, with no request.
        dialog.findViewById(R.id.rating_submit_button).performClick();
        assertEquals(replyActivity.getString(R.string.bbg_rating_dialog_text), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        reply("{\"code\":0}");
        dialog.findViewById(R.id.rating_submit_button).performClick();
        RecordedRequest rate = request();
        // The rating targets reply id 70 rather than question id 7, sent by PUT with star as the
        // string 4; success closes the dialog.
        assertEquals("/v1/replications/ratings/70", rate.getPath());
        assertEquals("PUT", rate.getMethod());
        assertEquals("4", body(rate).getString("star"));
        assertFalse(dialog.isShowing());

        // close the question; the list of my questions reloads
        reply("{\"code\":0}");
        // Replies for the close call and for the list reload it triggers, queued in that order.
        reply(QUESTIONS.replace("REPLYED", "FINISHED"));
        // Closing needs the confirm dialog; success publishes event 110, shows the close toast,
        // hides the input bar and reloads the my-questions list.
        click(replyActivity, R.id.close_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("/v1/complaints/closed/7", request().getPath());
        waitFor(() -> events.contains("110"));
        assertEquals(replyActivity.getString(R.string.bbg_tips_feedback_close_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, replyActivity.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals("/v1/complaints/list", request().getRequestUrl().encodedPath());
    }

    @Test
    public void pendingOrdersTabIsEmptyWithNoSavedPayment() throws Exception {
        final Activity activity = openCustomerService(null);
        click(activity, R.id.tab_pending_orders);
        // With no saved payment the pending list has no rows and no reply is queued for it.
        assertEquals(0, ((ListView) activity.findViewById(R.id.fragment_pending_list)).getAdapter().getCount());
    }
}
