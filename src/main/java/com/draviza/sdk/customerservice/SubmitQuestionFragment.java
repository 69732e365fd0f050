/*
 * Runs a customer-service form: the player picks a question type, types up to 200 characters,
 * attaches up to three photos, and submits it with role and server details. Tapping the grid's
 * empty add slot goes through a storage permission check to the system image picker. The chosen
 * image's path is resolved and compressed on a worker thread, and each outcome is posted to
 * PhotoHandler on the main thread. A ready image is uploaded to object storage with temporary
 * credentials from CustomerServiceApi, and the tapped slot then receives a "local@remote" entry.
 * Submitting joins the remote halves with semicolons, and a successful submit resets the form.
 */
package com.draviza.sdk.customerservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.customerservice.callback.CredentialsCallback;
import com.draviza.sdk.customerservice.callback.FeedbackCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.ImageUtil;
import com.draviza.sdk.util.LoadingManager;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubmitQuestionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult; showPermissionSettingsDialog also passes it when opening the
     * settings screen.
     */
    private static final int REQUEST_CODE_PERMISSION = 2001;
    /**
     * Request code for the image picker; onActivityResult handles it only when the result is
     * RESULT_OK and the returned Intent is not null.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 2001;

    /**
     * Role and server details sent with every submission; onCreate fills them from the arguments
     * or from the stored role, and they stay null if neither supplies them.
     */
    private String roleName;
    private String roleId;
    private String serverId;
    private String serverName;
    private TextView questionTypeView;
    private View questionTypeLayout;
    private Button submitButton;
    /**
     * Lookup chain used by the type dialog: the dialog position indexes questionTypeLabels and
     * questionTypeValues, and the value found there indexes questionTypeCodes. The five labels
     * therefore reach five of the seven codes; for example, position 3 gives value 4, which is
     * "SUGGEST".
     */
    public String[] questionTypeLabels;
    public String[] questionTypeCodes;
    public int[] questionTypeValues;
    /**
     * Index into questionTypeCodes, or 7 while no type has been chosen; 7 is one past the last
     * code, and submitQuestion rejects it before it is used as an index.
     */
    private int selectedTypeIndex;
    private String content;
    private EditText contentEditText;
    private OSSCredentialProvider credentialProvider;
    private ClientConfiguration clientConfiguration;
    private OSSClient ossClient;
    /**
     * Path resolved from the picked image's Uri; it is set on the main thread and then read by the
     * compression thread in handleSelectedImage.
     */
    private String currentImagePath = "";
    private PhotoHandler photoHandler;

    /**
     * Message codes handled by PhotoHandler. The compression thread sends the negative code and
     * codes 0 to 2, and the upload callbacks send 11 and 2. PhotoHandler has no case for
     * MSG_IMAGE_PROCESSING, so that message has no visible effect.
     */
    private final int MSG_IMAGE_TOO_LARGE = -1;
    private final int MSG_IMAGE_READY = 0;
    private final int MSG_IMAGE_PROCESSING = 1;
    private final int MSG_IMAGE_UNAVAILABLE = 2;
    private final int MSG_UPLOAD_DONE = 11;

    private CharSequence[] photoSourceOptions = new CharSequence[]{"相册", "相机"};
    private RecyclerView photoListView;
    private AddPhotoAdapter photoAdapter;
    /**
     * Backing list for the photo grid. Each entry is either "" for the add slot or
     * "localPath@remoteUrl" for an uploaded photo.
     */
    private ArrayList<String> photoPaths;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments win only when roleId and serverId are not the empty string. A missing key
        // yields null, which does not equal "", so this branch is still taken and copies nulls.
        if (getArguments() != null && !"".equals(getArguments().getString("roleId")) && !"".equals(getArguments().getString("serverId"))) {
            roleId = getArguments().getString("roleId");
            roleName = getArguments().getString("roleName");
            serverId = getArguments().getString("serverId");
            serverName = getArguments().getString("serverName");
        } else {
            // Falls back to the role saved in preferences; the zone id and name stand in as the
            // server id and name.
            RoleInfo roleInfo = PrefStore.getRoleInfo(getActivity());
            if (roleInfo != null) {
                roleId = roleInfo.getRoleId();
                roleName = roleInfo.getRoleName();
                serverId = roleInfo.getZoneId();
                serverName = roleInfo.getZoneName();
            }
        }
        // Created on the main thread inside onCreate, so the handler's no-argument constructor
        // binds it to the main looper. Worker-thread and upload-callback results must be posted
        // here before they touch views.
        photoHandler = new PhotoHandler();
        initOssClient();
    }

    /**
     * Builds only the shared client configuration. The OSSClient itself is created later in
     * uploadPhoto, once temporary credentials arrive, because it needs a credential provider.
     */
    private void initOssClient() {
        clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectionTimeout(15 * 1000); // 连接超时15秒
        clientConfiguration.setSocketTimeout(15 * 1000); // socket超时15秒
        clientConfiguration.setMaxConcurrentRequest(5); // 最大并发请求数5个
        clientConfiguration.setMaxErrorRetry(2); // 失败后最大重试2次
        OSSLog.enableLog();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView;
        // Tablets get the question layout and other devices get the landscape layout; both must
        // contain the view ids looked up below.
        if (DeviceUtil.isTablet(getActivity())) {
            rootView = inflater.inflate(R.layout.bbg_fragment_question_layout, null, false);
        } else {
            rootView = inflater.inflate(R.layout.bbg_fragment_question_landscape_layout, null, false);
        }

        // Starts in the "no type chosen" state that submitQuestion checks for.
        selectedTypeIndex = 7;
        questionTypeLabels = new String[]{
                getString(R.string.bbg_text_purchases_problem),
                getString(R.string.bbg_text_account_problem),
                getString(R.string.bbg_text_game_strategy_problem),
                getString(R.string.bbg_text_suggestions_feedback),
                getString(R.string.bbg_text_other_problem)
        };
        // Dialog position to code index: 0→RECHARGE, 1→ACCOUNT, 2→RAIDERS, 3→SUGGEST (index 4),
        // 4→OTHERS (index 6).
        questionTypeValues = new int[]{0, 1, 2, 4, 6};
        questionTypeCodes = new String[]{"RECHARGE", "ACCOUNT", "RAIDERS", "QUERY", "SUGGEST", "BUG", "OTHERS"};
        questionTypeView = (TextView) rootView.findViewById(R.id.question_type_tv);
        questionTypeLayout = rootView.findViewById(R.id.question_type_layout);
        questionTypeLayout.setOnClickListener(this);
        submitButton = (Button) rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        contentEditText = (EditText) rootView.findViewById(R.id.input_content_et);
        // Caps the feedback text at 200 characters while typing, so submitQuestion never sees
        // longer content.
        contentEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        questionTypeView.setText(getString(R.string.mapi_question_choose_question_type));

        photoListView = (RecyclerView) rootView.findViewById(R.id.add_photo_list);
        setupPhotoList();
        return rootView;
    }


    private void setupPhotoList() {
        photoPaths = new ArrayList<>();
        // Seeds the grid with a single empty entry, which the adapter shows as the add slot.
        photoPaths.add("");
        // Three columns match the adapter's maximum of three entries, so the grid always fits on
        // one row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        photoListView.setLayoutManager(gridLayoutManager);
        photoAdapter = new AddPhotoAdapter(new PhotoActionListener() {
            @Override
            public void onAddPhotoClick() {
                requestStoragePermission();
            }

            @Override
            public void onPhotoClick(int postion) {

            }
        });
        // Enables drag-to-reorder only. No swipe flags are set in getMovementFlags, so onSwiped is
        // not reached by a swipe.
        ItemTouchHelper touchHelper =  new ItemTouchHelper(new ItemTouchHelper.Callback() {

            /**
             * @return 获取拖拽方向控制符
             */
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP
                        | ItemTouchHelper.START | ItemTouchHelper.END);

            }

            /**
             * 按住拖動item时會回調此方法
             *                     來回交換 Item
             */
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                boolean result = false;
                // While the last entry is the empty add slot, any drag from or onto the last
                // position is refused, which keeps the add slot at the end. When the last entry is
                // a photo (three photos, no add slot), every position may move.
                if (fromPosition == photoAdapter.getData().size()-1 || toPosition == photoAdapter.getData().size()-1){
                    if(StringUtils.isEmpty(photoAdapter.getData().get(photoAdapter.getData().size()-1))){
                        result = false;
                    }else {
                        // Removing at fromPosition and inserting at toPosition moves one item; for
                        // example, [a, b, c] moved from 0 to 2 becomes [b, c, a].
                        photoAdapter.getData().add(toPosition, photoAdapter.getData().remove(fromPosition));
                        photoAdapter.notifyItemMoved(fromPosition, toPosition);
                        result = true;
                    }
                }else {
                    photoAdapter.getData().add(toPosition, photoAdapter.getData().remove(fromPosition));
                    photoAdapter.notifyItemMoved(fromPosition, toPosition);
                    result = true;
                }


                return result;
            }
            /**
             * item左右滑动时会回调此方法
             */
            @Override
            public void onSwiped(RecyclerView.ViewHolder arg0, int arg1) {

            }


        });
        // The helper is attached before the adapter and its data are set; the grid is populated
        // from photoPaths here.
        touchHelper.attachToRecyclerView(photoListView);
        photoListView.setAdapter(photoAdapter);
        photoAdapter.setData(photoPaths);
    }
    /**
     * 适配器中图片操作监听
     */
    interface PhotoActionListener {
        //添加图片位置的点击事件
        void onAddPhotoClick();
        void onPhotoClick(int postion);
    }

    /**
     * Grid adapter whose entries follow photoPaths' format. It remembers which cell was tapped, so
     * an upload that finishes later can fill that same cell.
     */
    class AddPhotoAdapter extends BaseAdapter<String> {
        private final int maxPhotoCount = 3;
        /**
         * Set on each image tap and read by updatePhotoAt after the asynchronous upload; -1 until
         * the first tap.
         */
        private int clickedPosition = -1;
        private AddPhotoViewHolder clickedHolder;
        private PhotoActionListener actionListener;

        public AddPhotoAdapter(PhotoActionListener listener) {
            super();
            actionListener = listener;
        }

        /**
         * Replaces the tapped entry with "local@remote". While fewer than three entries exist, it
         * appends a new add slot. For example, [""] becomes ["a@A", ""]; ["a@A", "b@B", ""]
         * becomes ["a@A", "b@B", "c@C"] with no new slot, because the count is already three.
         */
        public void updatePhotoAt(String localUrl, String url) {
            getData().set(clickedPosition, localUrl + "@" + url);
            clickedHolder.photoImage.setTag(R.string.local_url, localUrl);
            if(getItemCount() < maxPhotoCount){
                notifyItemInserted(getItemCount());
                items.add(getItemCount(), "");
                // Refreshes the filled cell and the new add slot after it, so both rebind.
                notifyItemRangeChanged(clickedPosition, 2);
            }else {
                notifyItemChanged(clickedPosition);
            }
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AddPhotoViewHolder) {
                final AddPhotoViewHolder photoHolder = (AddPhotoViewHolder) holder;
                String item = getItem(position);
                // Splits "local@remote" so that arr[0] is the local path used for the thumbnail;
                // an empty entry is drawn as the add slot.
                final String[] arr = item.split("@");
                if(!StringUtils.isEmpty(item)){
                    photoHolder.photoImage.setImageURI(Uri.parse("file://" + arr[0]));
                    // The tag keeps the local path on the view, and the click handler reads it to
                    // tell a photo from the add slot.
                    photoHolder.photoImage.setTag(R.string.local_url, arr[0]);
                    photoHolder.deleteIcon.setVisibility(View.VISIBLE);
                }else {
                    photoHolder.photoImage.setImageURI(null);
                    photoHolder.photoImage.setTag(R.string.local_url, "");
                    photoHolder.deleteIcon.setVisibility(View.GONE);
                }
                photoHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the holder's live adapter position rather than the bound position,
                        // which goes stale after moves and deletions.
                        clickedPosition = photoHolder.getAdapterPosition();
                        clickedHolder = photoHolder;
                        String localUrl = (String)photoHolder.photoImage.getTag(R.string.local_url);
                        // An empty tag means the add slot, which starts the permission and picker
                        // flow; a filled cell reports its position instead.
                        if(StringUtils.isEmpty(localUrl)){
                            actionListener.onAddPhotoClick();
                        }else {
                            actionListener.onPhotoClick(clickedPosition);
                        }
                    }
                });
                photoHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("removePosition:"+position+"---"+photoHolder.getAdapterPosition());
                        // Live position of the cell being deleted, read at tap time because drags
                        // and earlier deletions shift positions after binding.
                        int removePosition = photoHolder.getAdapterPosition();
                        //列表最后一项是图片时, 删除后补回添加位
                        if(!StringUtils.isEmpty(getData().get(getData().size()-1))){
                            notifyItemRemoved(removePosition);
                            items.remove(removePosition);
                            notifyItemRangeChanged(removePosition, getItemCount()-removePosition);


                            // Example: with ["a@A", "b@B", "c@C"], deleting position 1 leaves two
                            // photos, and a new "" is appended as the add slot.
                            notifyItemInserted(getItemCount());
                            items.add(getItemCount(), "");
                            notifyItemRangeChanged(getItemCount()-1, 1);
                        }else {
                            // The last entry is already the add slot here, so a plain removal
                            // keeps one add slot at the end.
                            notifyItemRemoved(removePosition);
                            items.remove(removePosition);
                            notifyItemRangeChanged(removePosition, getItemCount()-removePosition);
                        }
                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // Inflates each cell from the item layout; AddPhotoViewHolder expects both image ids
            // to be present in it.
            LayoutInflater inflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.recycler_item_add_photo, parent, false);
            return new AddPhotoViewHolder(v);
        }

        public class AddPhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView photoImage;
            ImageView deleteIcon;
            public AddPhotoViewHolder(View itemView) {
                super(itemView);
                photoImage = (ImageView) itemView.findViewById(R.id.comment_image);
                deleteIcon = (ImageView) itemView.findViewById(R.id.delete_comment_image);
            }
        }
    }

    public void openImagePicker() {

        // Hides the soft keyboard before the picker covers the form, so it is not left open over
        // the next screen.
        hideKeyboard();
        try {
            // Any exception from starting the picker, such as no app handling ACTION_PICK, is
            // caught and shown as a long toast.
            Intent pickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickImage, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
            showLongToast("Photo App not found");
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    private void requestStoragePermission() {
        // When permission is already granted, the picker opens at once. Otherwise a rationale
        // dialog is shown first if the system asks for one, and only its confirm button requests
        // the permission again.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                new AlertDialog.Builder(getActivity())
                        .setMessage("上传图片需要开启存储空间权限")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 在用户已经看到了为什么需要改权限的情况下再次请求权限
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_PERMISSION);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION);
            }
        } else {
            openImagePicker();
        }
    }

    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE && data != null) {
                handleSelectedImage(data.getData());
            }
        }
    }

    private void handleSelectedImage(Uri uri) {
        // The path is resolved on the calling thread before the worker starts, and the worker
        // reads it from the shared field.
        currentImagePath = resolveImagePath(uri);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //开始处理图片
                Message msg = new Message();
                msg.what = MSG_IMAGE_PROCESSING;
                photoHandler.sendMessage(msg);
                // A null result from compression is reported as an unavailable image and stops
                // processing.
                File compressedFile = ImageUtil.compressImage(Uri.parse(currentImagePath), getActivity());
                if (compressedFile == null) {
                    Message m = new Message();
                    m.what = MSG_IMAGE_UNAVAILABLE;
                    photoHandler.sendMessage(m);
                    return;
                }
                // 2 * 1024 * 1024 = 2,097,152 bytes; a compressed file larger than that is
                // rejected before any upload.
                if (compressedFile.length() > 2 * 1024 * 1024) {
                    Message m = new Message();
                    m.what = MSG_IMAGE_TOO_LARGE;
                    photoHandler.sendMessage(m);
                    return;
                }
                Message readyMsg = new Message();
                readyMsg.what = MSG_IMAGE_READY;
                // The compressed file's path, not the original, is what gets uploaded.
                readyMsg.obj = compressedFile.getPath();
                photoHandler.sendMessage(readyMsg);
            }
        }).start();
    }

    private String resolveImagePath(Uri uri) {
        String result = "";
        String[] filePathColumns = {MediaStore.Images.Media.DATA};
        // loadInBackground runs synchronously here, so the query happens on the caller's thread.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, filePathColumns, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        try {
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // The moveToFirst result is not checked; on an empty cursor, getString throws, the
                // exception is caught, and "" is returned.
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Returns "" instead of null when the column holds null, when no cursor came back, or when
        // the query failed.
        return result != null ? result : "";
    }

    private void uploadPhoto(final String filePath) {
        MAPIUser currentUser = PrefStore.getCurrentUser(getActivity());
        // Uploads need a logged-in user id, both for fetching credentials and for naming the
        // object; without one, the spinner is dismissed and nothing is sent.
        if (currentUser == null || TextUtils.isEmpty(currentUser.getId())) {
            showShortToast(getString(R.string.bbg_tips_account_exception));
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        CustomerServiceApi.getInstance().loadCredentials(getActivity(), currentUser, new CredentialsCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString returns "" for a missing field, so incomplete credentials only fail
                // later, at upload time.
                String securityToken = response.optString("securityToken");
                String accessKeySecrete = response.optString("accessKeySecret");
                String accessKeyId = response.optString("accessKeyId");
                credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecrete, securityToken);
                // The endpoint comes from a system property and falls back to the built-in
                // address.
                ossClient = new OSSClient(getActivity(),
                        System.getProperty("draviza.photo_endpoint", "https://image.gamesdk.example/"), credentialProvider, clientConfiguration);
                // The object key is dir + user id + millisecond timestamp + ".jpg"; for game 12,
                // user u9 and timestamp 123, it is "sdk/12/services/u9123.jpg".
                String dir = String.format("sdk/%s/services/", ApiUrls.getInstance().getGameInfo().getGameId());
                String userId = currentUser.getId();
                String endFix = (System.currentTimeMillis() + "") + ".jpg";
                uploadFile(dir + userId + endFix, filePath);
            }

            @Override
            public void onError(int errorCode, String msg) {
                showShortToast(msg);
                LoadingManager.getInstance().dismissLoading();
            }
        });
    }

    public void uploadFile(String object, String localFile) {
        // Each early return dismisses the loading spinner that PhotoHandler showed before the
        // upload started.
        if (object.equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        // 文件不存在
        File file = new File(localFile);
        if (!file.exists()) {
            Log.w("AsyncPutImage", "FileNotExist");
            Log.w("LocalFile", localFile);
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest("sgzsdk-oss", object, localFile);
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Percentage as an int; for example, 512 of 2048 bytes gives 100 * 512 / 2048 =
                // 25.
                int progress = (int) (100 * currentSize / totalSize);
            }
        });
        // The callbacks arrive off the main thread, so results go back through photoHandler
        // instead of touching views directly.
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("Object", request.getObjectKey());
                Log.d("ImagePath=", "http://image.gamesdk.example/" + request.getObjectKey());
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                Log.d("UploadFilePath", request.getUploadFilePath());
                // The remote URL is the fixed image host plus the object key; it becomes the
                // second half of the "local@remote" entry.
                String remoteUrl = "http://image.gamesdk.example/" + request.getObjectKey();
                Message msg = new Message();
                msg.what = MSG_UPLOAD_DONE;
                // Carries both the local and remote paths to updatePhotoAt through
                // MSG_UPLOAD_DONE.
                msg.obj = new String[]{localFile, remoteUrl};
                photoHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // A failed upload dismisses the spinner and shows the unavailable-image toast
                // through the handler; the grid is left unchanged.
                LoadingManager.getInstance().dismissLoading();
                photoHandler.sendEmptyMessage(MSG_IMAGE_UNAVAILABLE);
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.question_type_layout) {
            showQuestionTypeDialog();
        } else if (id == R.id.submit_button) {
            submitQuestion();
        }
    }

    private void showQuestionTypeDialog() {
        new AlertDialog.Builder(getActivity())
                .setItems(questionTypeLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        questionTypeView.setText(questionTypeLabels[which]);
                        // Stores the mapped code index, not the dialog position; see the example
                        // beside questionTypeValues.
                        selectedTypeIndex = questionTypeValues[which];
                    }
                })
                .show();
    }

    private void submitQuestion() {
        // Rejects submission while the type is still the "none chosen" marker 7, which would be
        // out of range for questionTypeCodes.
        if (selectedTypeIndex == 7) {
            showShortToast(getString(R.string.mapi_question_choose_question_type));
            return;
        }
        content = contentEditText.getText().toString().trim();
        // Whitespace-only text is trimmed to "" and rejected like empty input.
        if ("".equals(content) || content == null) {
            showShortToast(getString(R.string.bbg_tips_feedback_content_can_not_empty));
            return;
        }
        LoadingManager.getInstance().showLoading(getActivity());
        // The loading spinner shown above is dismissed in both callbacks; photo URLs are joined
        // from the adapter's current order.
        CustomerServiceApi.getInstance().submitFeedback(getActivity(),
                questionTypeCodes[selectedTypeIndex],
                content,
                joinPhotoUrls(photoAdapter.getData()),
                roleId,
                roleName,
                serverId,
                serverName,
                new FeedbackCallback() {
            @Override
            public void onSuccess() {
                LoadingManager.getInstance().dismissLoading();
                resetForm();
                // After a successful submit, the form is cleared and event 101 is published
                // through EventPublisher.
                EventPublisher.instance().publish(101);
            }
            @Override
            public void onError(int errorCode, String msg) {
                LoadingManager.getInstance().dismissLoading();
                showShortToast(msg);
            }
        });
    }

    /**
     * 组合图片url为分号分隔
     */
    private String joinPhotoUrls(List<String> tempList) {
        // Keeps the remote half of each non-empty entry and joins them with ";"; for example,
        // ["a@A", "b@B", ""] gives "A;B". An empty or null list gives "".
        String result = "";
        if (tempList != null && tempList.size() > 0) {
          List<String> photoUrls = new ArrayList<>();
            for (int i=0;i<tempList.size();i++){
                if(tempList.get(i)!=null&&tempList.get(i).length()>0&&tempList.get(i).split("@").length>0){
                    photoUrls.add(tempList.get(i).split("@")[1]);
                }
            }
          result = StringUtils.join(photoUrls, ";");
      }
        return result;
    }

    private void resetForm() {
        // Restores the initial state: type marker 7, the prompt text, empty content, and a grid
        // holding only the add slot.
        selectedTypeIndex = 7;
        questionTypeView.setText(getString(R.string.mapi_question_choose_question_type));
        contentEditText.getText().clear();
        photoAdapter.clearData();
        photoAdapter.addItem(0, "");
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // 请求被中断时结果为空
                if (grantResults.length == 0) {
                    break;
                }
                // A denial with no rationale to show goes to the settings dialog, because the
                // system will no longer show its prompt. A denial with a rationale asks again
                // through requestStoragePermission. A grant opens the picker.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission Denied
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        // 用户已不再询问
                        showPermissionSettingsDialog(REQUEST_CODE_PERMISSION);
                    } else {
                        requestStoragePermission();
                    }
                } else {
                    // Permission Granted
                    openImagePicker();
                }
                break;
        }
    }

    /**
     * Offers the app's system settings page so the permission can be enabled by hand; cancelling
     * only shows a toast.
     */
    private void showPermissionSettingsDialog(final int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setMessage("去設置中打開權限")
                .setPositiveButton("設置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The "package:" Uri points the settings screen at this app's own details
                        // page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showToast("拒絕授權，無法上传图片");
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops messages still queued for the handler, then cancels requests pending in the shared
        // NetworkClient, since those results would target views that no longer exist.
        photoHandler.removeCallbacksAndMessages(null);
        NetworkClient.getInstance().cancelAll();
    }

    /**
     * Runs on the main looper and turns worker-thread and upload results into toasts, the loading
     * spinner, uploads and grid updates.
     */
    private class PhotoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_IMAGE_TOO_LARGE:
                    showShortToast(getString(R.string.bbg_tips_upload_image_too_large));
                    break;
                //一切准备工作就绪, 开始上传
                case MSG_IMAGE_READY:
                    // Shows the spinner before uploading; every failure path in uploadPhoto and
                    // uploadFile dismisses it again.
                    LoadingManager.getInstance().showLoading(getActivity());
                    uploadPhoto(msg.obj.toString());
                    break;
                case MSG_IMAGE_UNAVAILABLE:
                    showShortToast(getString(R.string.bbg_tips_unable_obtain_image));
                    break;
                case MSG_UPLOAD_DONE:
                    LoadingManager.getInstance().dismissLoading();
                    String[] arr = (String[]) msg.obj;
                    // Fills the cell remembered at tap time in clickedPosition, so the grid should
                    // not change between the tap and the end of the upload.
                    photoAdapter.updatePhotoAt(arr[0], arr[1]);
                    photoListView.requestFocus();
                    break;
            }
        }
    }
}
