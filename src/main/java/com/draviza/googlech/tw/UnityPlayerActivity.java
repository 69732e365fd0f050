/*
 * Hosts the Unity player view and acts as the bridge that Unity script code calls into for login,
 * payment, event logging, sharing, role reporting, camera capture, streaming-room and cloud-upload
 * features. Each call is passed on to a helper object built in onCreate. The login/payment helper
 * is built only when the running package name equals the built-in constant; otherwise every call
 * that goes through mDraviZaAgent silently does nothing. Login is gated by a permission chain of
 * phone state then storage, driven through dialogs, onRequestPermissionsResult and
 * onActivityResult, and a login asked for too early is replayed once storage is granted.
 * Lifecycle, focus, memory and input events are forwarded to the UnityPlayer.
 */
package com.draviza.googlech.tw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Package name that onCreate compares the real package name against; packetName starts with
	 * this value and is overwritten in onCreate.
	 */
	private final static String PACKET_NAME = "com.draviza.googlech.tw";
	private final static String TAG="sd_log";
	private String packetName=PACKET_NAME;
	/**
	 * Created in onCreate; the lifecycle and input overrides below use it without a null check, so
	 * they rely on onCreate having run first.
	 */
	protected UnityPlayer mUnityPlayer;
	/**
	 * Stays null unless the package name matched PACKET_NAME in onCreate, which is why every
	 * SDK-bound method checks it before use.
	 */
	DraviZaAgent mDraviZaAgent = null;
	/**
	 * Created in every onCreate; TakePicture and TakeVideo call it with no null check, and
	 * onActivityResult forwards most result codes to it.
	 */
	PhoneCamera mPhoneCamera = null;
	ShowSDK173 mShowSDK173 = null;
	private AliYunSDK mAliyun = null;
	/**
	 * Holds the latest dialog opened by OpenLaohuWebView; each call replaces the reference with a
	 * new dialog.
	 */
	private WebViewActivity webdialog = null;
	private Intent onHomeIntent;
	/**
	 * Becomes true once storage is found or granted at the end of the permission chain (checkSD,
	 * CheckPhoneStateAndSDState or the storage result); nothing shown resets it, so later Login
	 * calls go straight to the SDK.
	 */
	private boolean isPermissions = false;
	/**
	 * Set when Login arrives before permissions are settled, so whichever method later sets
	 * isPermissions calls Login again; Login clears it once it reaches the SDK.
	 */
	private boolean isRequestLogin = false;
	
 // 玩家信息
	private String mRoleId = " ";
	/**
	 * Role details stored by SyncUserInfo and read back by the getters below; until the first sync
	 * they hold these defaults (mostly a single space, zone 0, VIP "0", empty balance).
	 */
	private String mRoleName = " ";;
	private String mLv = " ";
	private int mZoneId = 0;
	private String mZoneName = " ";
	private String mPartyName = " ";
	private String mBalance = "";
	private String mVip = "0" ; 
	private String mRoleCreateTime = " ";
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before setContentView below, since window features can only be requested before
		// content is added.
		this.requestWindowFeature (Window.FEATURE_NO_TITLE);
		// Only on API 26 exactly, the application's target SDK is set to 26 for the duration of
		// super.onCreate and then restored from tmp, so code running after this sees the real
		// target again.
		if(Build.VERSION.SDK_INT  == Build.VERSION_CODES.O){
			int tmp = getApplicationInfo().targetSdkVersion;
			getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
			super.onCreate(savedInstanceState);
			getApplicationInfo().targetSdkVersion = tmp;
		}else{
			super.onCreate(savedInstanceState);
		}
		
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		// Opaque 32-bit pixel format for the window the Unity view draws into.
		getWindow().setFormat(PixelFormat.RGBX_8888);
		// The real package name decides the SDK branch below and is what GetPacketName returns.
		packetName = getApplicationContext().getPackageName();
		AndroidTool.LogPhone(TAG, "Current packetName = " + packetName);

		mPhoneCamera = new PhoneCamera(this);
	
		// 初始化SDK
		if(packetName.equals(PACKET_NAME))
		{
			// SDK setup runs only for the matching package; its onCreate is forwarded before
			// InitSdk, in that order.
			AndroidTool.LogPhone("InitSdk", "InitSdk");
			mDraviZaAgent = new DraviZaAgent(this);

			mDraviZaAgent.onCreate(savedInstanceState);
			mDraviZaAgent.InitSdk();
		}

		// The UnityPlayer becomes the whole content view and takes focus so key and touch events
		// reach it.
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		// These helpers are created after the Unity view; their bridge methods below still
		// null-check them, so calls made before onCreate do nothing.
		mShowSDK173 = new ShowSDK173(this);
		mShowSDK173.Init();
		mAliyun = new AliYunSDK(this);
	}
	
	//UnityPlayer to JavaFunction Begin
	public void Login()
	{
		AndroidTool.LogPhone(TAG, "Android Login()");
		// First call without permissions records the request and starts the chain; when storage is
		// granted, checkSD or the result handler calls Login again, which then reaches the SDK.
		// With no SDK, the second call does nothing and isRequestLogin stays set.
		if(!isPermissions){
			isRequestLogin = true;
			CheckPhoneStateAndSDState();
		}else if(mDraviZaAgent != null){
			isRequestLogin = false;
			mDraviZaAgent.Login();
		}
	}
	
	/**
	 * Unlike Login, the other account calls go straight to the SDK with no permission gate and do
	 * nothing when the SDK was not created.
	 */
	public void Init()
	{
		AndroidTool.LogPhone(TAG, "Android Init()");
		if(mDraviZaAgent != null)
		{
			mDraviZaAgent.Init();
		}
	}
	
	public void Logout()
	{
		AndroidTool.LogPhone(TAG, "Android Logout()");
		if(mDraviZaAgent != null)
		{
			mDraviZaAgent.Logout();
		}
	}
	
	public void LogPhone(String log)
	{
		AndroidTool.LogPhone(TAG, log);
	}
	
	/*
	 *  orderid 			订单号
	 *  amount 				价格
	 *  name				商品名字
	 *  id					商品唯一id
	 *  describe			商品详细描述
	 *  jsonparam		 	其它信息
	 *  callbackUrl			回调地址
	 */
	public void Pay(String orderid, int amount, String name,
					String id, String describe, String jsonparam, String callbackUrl)
	{
		// The log line with every argument is written only after the SDK call, so nothing is
		// logged on packages without the SDK.
		if(mDraviZaAgent != null)
		{
			mDraviZaAgent.Pay(orderid, amount, name, id, describe, jsonparam, callbackUrl);
			AndroidTool.LogPhone(TAG, "Current Pay :   orderid:" + orderid +
								 "  amount:" + amount + " name:" + name +
								 " id:" + id + " describe:" + describe +
								 " jsonparam:" + jsonparam +  " callbackUrl:" + callbackUrl);
		}
	}
	
	/**
	 * Reports false when the SDK is absent, so Unity sees a logged-out state on other packages.
	 */
	public boolean IsHasLogin()
	{
		if(mDraviZaAgent != null)
			return mDraviZaAgent.IsHasLogin();
		else 
			return false;
	}
    public void OpenAccountCenter()
    {
    	if(mDraviZaAgent != null)
        	mDraviZaAgent.OpenAccountCenter();
    }
    
    public void OpenBBS()
    {
    	if(mDraviZaAgent != null)
    	mDraviZaAgent.OpenBBS();
    }
    
    /*
     *  分享链接到facebook
     *  shareContentURL ：  分享链接
     * 	shareQuote      :	描述
     * 	shareTag        :	标签
     */
    public void ShareURLToFacebook(String shareContentURL, String shareQuote, String shareTag)
    {
    	if(mDraviZaAgent != null)
    		mDraviZaAgent.ShareURLToFacebook(shareContentURL, shareQuote, shareTag);
    }
    
    	/*
    	 *  传图片分享facebook
    	 *  picturePath ：  图片路径
    	 * 	shareQuote  :	描述
    	 * 	shareTag    :	标签
    	 */
		public void SharePicturesToFacebook(String picturePath, String shareQuote, String shareTag)
		{	
			if(mDraviZaAgent != null)
				mDraviZaAgent.SharePicturesToFacebook(picturePath, shareQuote, shareTag);
		}
	   
		/*
		 * 玩家进入游戏登录后向SDK提交角色信息
		 */
	    public void SubmitUserInfo_LOGIN()
	    {
	    	AndroidTool.LogPhone(TAG, "SyncUserInfo_LOGIN begin");
	    	// No role data is passed here; the getters below return whatever SyncUserInfo stored
	    	// last, or the field defaults.
	    	if(mDraviZaAgent != null)
	     		mDraviZaAgent.SubmitUserInfo_LOGIN();
	    }
	 
	   public String getRoleId()
	   {
		   return mRoleId;
	   }
	   public String getRoleName()
	   {
		   return mRoleName;
	   }
	   public String getLv()
	   {
		   return mLv;
	   }
	   public int getZoneId()
	   {
		   return mZoneId;
	   }
	   public String getZoneName()
	   {
		   return mZoneName;
	   }
	   public String getPartyName()
	   {
		   return mPartyName;
	   }
	   public String getBalance()
	   {
		   return mBalance;
	   }
	   public String getVip()
	   {
		   return mVip;
	   }
	   public String getRoleCreateTime()
	   {
		   return mRoleCreateTime;
	   }
	   
	   /**
	    * Overwrites all nine role fields at once with no checks; a null argument is stored and
	    * later returned by its getter as null.
	    */
	   public void SyncUserInfo(String RoleId, String RoleName,String Lv,int ZoneId,String ZoneName,String PartyName,
                                String Balance,String Vip,String RoleCreateTime)
	   {
		  mRoleId = RoleId;
	      mRoleName = RoleName;
	      mLv = Lv;
	      mZoneId = ZoneId;
	      mZoneName = ZoneName;
	      mPartyName = PartyName;
	      mBalance = Balance;
	      mVip = Vip;
	      mRoleCreateTime = RoleCreateTime;
	   }
	   
	   
	  /**
	   * Returns PACKET_NAME until onCreate replaces it with the runtime package name.
	   */
	  public String GetPacketName()
	  {
		  return packetName;
	  }	  

	//UnityPlayer to JavaFunction End
		
	// 向Unity发送消息
	public void UnitySendMessage(String nameObj, String nameFunc, String msg)
	{
		// Unity's static message call: nameObj names the target object, nameFunc its method and
		// msg the single string argument.
		UnityPlayer.UnitySendMessage(nameObj, nameFunc, msg);
	}
	public int GetCPUFreq()
	{
		// A cached value of zero or more is returned as is; a negative cached value makes it read
		// the value through GetRealMaxCPUFreq instead.
		if(AndroidTool.MaxCPUFreq >= 0){
			return AndroidTool.MaxCPUFreq;
		}else{
			return AndroidTool.GetRealMaxCPUFreq();
		}
	}
	public float GetRAM()
	{
		return AndroidTool.getTotalRamInt(this);
	}
	
	public boolean IsNotificationEnabled() {
		return NotificationsUtils.isNotificationEnabled(this);
	}
	
	public String GetMonitorBatteryState(){
		return AndroidTool.GetMonitorBatteryState(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent becomes the activity's current intent only when the SDK exists, so
		// without it getIntent keeps returning the launch intent; onHomeIntent takes every
		// delivered intent either way.
		if(mDraviZaAgent != null)
		{
			setIntent(intent);	
		}
		onHomeIntent = intent;
	}
	
	public void Exit()
	{
		AndroidTool.LogPhone(TAG, "Android Exit()");
		if(mDraviZaAgent != null)
			mDraviZaAgent.Exit();
	}
	
	/**
	 * This and OpenUserQuestion only add a log line before calling the same SDK methods as
	 * OpenAccountCenter and OpenBBS.
	 */
	public void OpenUserCenter()
	{
		AndroidTool.LogPhone(TAG, "OpenUserCenter begin");
		if(mDraviZaAgent != null)
	     	mDraviZaAgent.OpenAccountCenter();
	}
	
	public void OpenUserQuestion()
	{
		AndroidTool.LogPhone(TAG, "OpenUserQuestion begin");
		if(mDraviZaAgent != null)
	    	mDraviZaAgent.OpenBBS();
	}
	
	public void LogEventByParam(String eventName, String paramMap)
	{
		// paramMap is logged and forwarded as the single string received; no parsing happens here.
		AndroidTool.LogPhone(TAG, "LogEvent() eventName = " + eventName + "  paramMap = " + paramMap);
		if(mDraviZaAgent != null)
		{
			mDraviZaAgent.LogEvent(eventName, paramMap);
		}
	}
	
	public void LogEventOnlyName(String eventName)
	{
		AndroidTool.LogPhone(TAG, "LogEventOnlyName() eventName = " + eventName);
		if(mDraviZaAgent != null)
		{
			mDraviZaAgent.LogEventOnlyName(eventName);
		}
	}
	
	/*
	 * 创建角色信息提交SDK
	 */
	public void SubmitUserInfo_CREATE_ROLE()
	{
		AndroidTool.LogPhone(TAG, "SubmitUserInfo_CREATE_ROLE begin");
	 	if(mDraviZaAgent != null)
			mDraviZaAgent.SubmitUserInfo_CREATE_ROLE();
	}
	
	/*
	 * 角色信息改变提交SDK
	 */
	public void SubmitUserInfo_ROLE_LEVEL_CHANGE()
	{
		AndroidTool.LogPhone(TAG, "SubmitUserInfo_ROLE_LEVEL_CHANGE begin");
		if(mDraviZaAgent != null)
			mDraviZaAgent.SubmitUserInfo_ROLE_LEVEL_CHANGE();
	}
	
    @Override
    protected void onDestroy ()
    {
    	// SDK teardown runs before the Unity player quits, and super.onDestroy comes last.
    	if(mDraviZaAgent != null)
    		mDraviZaAgent.onDestroy();
		mUnityPlayer.quit();
		super.onDestroy();
    }
    
    private void print(String str)
    {
    	AndroidTool.LogPhone("9210", str);
    }

	/**
	 * Straight pass-throughs to PhoneCamera; results of activities it starts come back through
	 * onActivityResult, which forwards them to it.
	 */
	public void TakePicture(String dir, String filename, boolean bcapture, int iconscale, int maxpixelnum, String func, String target, String logfunc)
	{
		mPhoneCamera.TakePicture(dir, filename, bcapture ,iconscale, maxpixelnum, func ,target, logfunc);
	}

	public void TakeVideo(String dir, String filename, boolean bcapture, String func, String target, String logfunc, int quality, int maxsize, int maxduration)
	{
		mPhoneCamera.TakeVideo(dir, filename, bcapture, func ,target, logfunc, quality, maxsize, maxduration);
	}
	
	public void Bomb()
	{
		// Reads total RAM from AndroidTool; below 1710 the activity finishes and its own process
		// is killed, at 1710 or more nothing happens. Example: 1500 ends the app, 2048 returns
		// normally.
		float Ram = AndroidTool.getTotalRamInt(this);
		AndroidTool.LogPhone(TAG, "Ram = " + Ram);
		
		if (Ram < 1710) 
		{
			AndroidTool.LogPhone(TAG, "Crash!!!");
			this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	public void OpenLaohuWebView(final String url)
	{
		// Bridge calls can arrive off the Android UI thread, so the dialog is built and shown
		// inside runOnUiThread.
		runOnUiThread(new Runnable() 
		{
            @Override
            public void run() 
            {
                try 
                {
            		webdialog = new WebViewActivity(UnityPlayerActivity.this);
            		webdialog.setData(UnityPlayerActivity.this, url);
            		// Window settings are applied before show(): 5-pixel padding on each side,
            		// width filling the parent and height wrapping the content.
            		webdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            		webdialog.getWindow(). getDecorView().setPadding(5, 5, 5, 5);
            		
            		WindowManager.LayoutParams lp = webdialog.getWindow(). getAttributes();
            		lp.width = WindowManager.LayoutParams.FILL_PARENT;
            		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            		
            		webdialog.getWindow(). setAttributes(lp);
            		
            		webdialog.show();

                } catch (Exception e) {
                   // Any exception while building or showing is only printed, and no dialog
                   // appears.
                   e.printStackTrace();
                }
            }
	    });
	}
	
	public String MakePhotoDir()
	{
		// Only looks up the public DCIM directory path; nothing is created here.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		AndroidTool.LogPhone(TAG, "MakePhotoDir = " + path);
		return path;
	}
	
	public void NotifyAlbum(String target)
	{
		Uri targeturi = Uri.parse("file://" + target);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targeturi));
	}

	// 173 开始
	public void doStart(String gameId, String account, String nick){
		// Two doStart overloads: this one takes game, account and nick, the next one only a room
		// id; both do nothing when the helper is null.
		if (mShowSDK173 != null){
			mShowSDK173.doStart(gameId, account, nick);
		}
	}
	
	public void doStart(String roomId){
		if (mShowSDK173 != null){
			mShowSDK173.doStart(roomId);
		}
	}
	
	public void doStop(){
		if (mShowSDK173 != null){
			mShowSDK173.doStop();
		}
	}
	
	public void getRoomList(String gameId, String account, String nick){
		if (mShowSDK173 != null){
			mShowSDK173.getRoomList(gameId, account, nick);
		}
	}
	
	public void getSchedule(String gameId, String account, String nick){
		if (mShowSDK173 != null){
			mShowSDK173.getSchedule(gameId, account, nick);
		}
	}

	public void sendGift(String playerName,String giftName,String giftId,String giftCount,String plat, String serviceName,String playerMessage,String sign){
		if (mShowSDK173 != null){
			// The log is written before the call and reports only that the helper existed; no
			// result comes back from sendGift.
			AndroidTool.LogPhone(TAG, "main call sendGift success!");
			mShowSDK173.sendGift(playerName, giftName, giftId, giftCount, plat, serviceName, playerMessage, sign);
		}
	}
	
	public void sendChat(String msg){
		if (mShowSDK173 != null){
			mShowSDK173.sendChat(msg);
		}
	}
	
	public void loadBarrage(boolean loadBarrage){
		if (mShowSDK173 != null){
			mShowSDK173.loadBarrage(loadBarrage);
		}
	}
	
	public void RequestPermission(){
		// Goes to NotificationsUtils, not to the runtime-permission chain further below.
		NotificationsUtils.requestPermission(this);
	}
	
	public void setDebugMode(boolean isDebug){
		if (mShowSDK173 != null){
			mShowSDK173.setDebugMode(isDebug);
		}
	}
	// 173 结束
	// 阿里云 开始
	public void InitAliYunByData(String accessKeyId, String secretKeyId, String endPoint, String bucket)
	{
		// Credentials, endpoint and bucket are forwarded as given; UpLoadFileBucket names its
		// bucket per call while UploadFile passes none.
		if (mAliyun != null) {
			mAliyun.InitAliYunByData(accessKeyId, secretKeyId, endPoint, bucket);
		}
	}
	
	public void UpLoadFileBucket(String bucket, String key, String filePath)
	{
		if (mAliyun != null) {
			mAliyun.UpLoadFileBucket(bucket, key, filePath);
		}
	}
	
	public void UploadFile(String key, String filePath)
	{
		if (mAliyun != null) {
			mAliyun.UploadFile(key, filePath);
		}
	}
	// 阿里云 结束
	
	 @Override 
	  protected void onPause() 
	 { 
		   // Unity pauses after the activity's own pause, and resumes after super.onResume.
		   super.onPause(); 
		   mUnityPlayer.pause(); 
   } 
	 @Override 
	 protected void onResume() 
	 { 
		   super.onResume(); 
		   mUnityPlayer.resume(); 
	 } 
	 
	  @Override 
	  public void onLowMemory() 
	  { 
		   super.onLowMemory(); 
		   // Passed to Unity so it can react to the system's low-memory signal.
		   mUnityPlayer.lowMemory(); 
	  } 

	 @Override 
	 public void onTrimMemory(int level) {
		  super.onTrimMemory(level);
	  	  // Only the running-critical level is forwarded to Unity; every other trim level is
	  	  // ignored here.
	  	  if(level == TRIM_MEMORY_RUNNING_CRITICAL){  //Run Critical 	系统杀进程时发这个
	  		mUnityPlayer.lowMemory(); 
	  	  }
	 }
	  
	  @Override public void onConfigurationChanged(Configuration newConfig) 
	  { 
		   super.onConfigurationChanged(newConfig); 
		   // Forwards the new configuration so the Unity view can adjust to it.
		   mUnityPlayer.configurationChanged(newConfig); 
	  } 
	  
	  @Override 
	  public void onWindowFocusChanged(boolean hasFocus) { 
	    super.onWindowFocusChanged(hasFocus); 
	    mUnityPlayer.windowFocusChanged(hasFocus); 
	    
	    // Reapplied on every focus gain, since these visibility flags can be cleared while the
	    // bars are revealed or focus is elsewhere.
	    if(hasFocus){
	  		hideSystemUI();
	  	}
	  } 
	  
	  private void hideSystemUI() {
			// The layout flags let content draw under the bars, and the immersive flag keeps them
			// hidden until the user swipes them back in.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //全屏
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN 
					| View.SYSTEM_UI_FLAG_IMMERSIVE  
					);
		}

	  //Pass any events not handled by (unfocused) views straight to UnityPlayer 
	  @Override public boolean dispatchKeyEvent(KeyEvent event)
	  { 
	   // Only ACTION_MULTIPLE key events go straight to Unity here; every other action takes the
	   // normal route, which reaches onKeyDown and onKeyUp below.
	   return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event); 
	  } 
	     
	  @Override
	  public boolean onKeyUp(int keyCode, KeyEvent event) 
	  { 
	    // Every key-up goes to Unity, whether or not the SDK exists.
	    return mUnityPlayer.injectEvent(event); 
	  } 
	     
	  @Override 
	  public boolean onKeyDown(int keyCode, KeyEvent event) 
	  { 
		  
		  // When the SDK exists, key-down events go only to it and are not injected into Unity
		  // here; without it they go to Unity.
		  if(mDraviZaAgent != null){
			return mDraviZaAgent.onKeyDown(keyCode, event); 
		  }
		  else{
		   return mUnityPlayer.injectEvent(event);
		   }  
	  } 
	  
	  @Override 
	  public boolean onTouchEvent(MotionEvent event) 
	  { 
	   // Touch and generic motion events are all given to Unity; the result of injectEvent is
	   // returned as the handled flag.
	   return mUnityPlayer.injectEvent(event); 
	  } 
	  /*API12*/ @Override 
	  public boolean onGenericMotionEvent(MotionEvent event) 
	  { 
	   return mUnityPlayer.injectEvent(event); 
	  } 
	  
	  
	  @Override
	  @SuppressLint("NewApi")
	  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                         @NonNull int[] grantResults) {
	      // Per request code: a denial with no rationale offered opens the settings dialog with
	      // the same code; a denial with rationale re-runs the matching check; a phone-state grant
	      // continues to checkSD, and a storage grant marks permissions done and replays Login.
	      // Audio, camera and location grants need no further step here.
	      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	      System.out.println("requestCode="+requestCode);
	      // An interrupted request arrives with no results; returning here treats it as a cancel
	      // and avoids indexing an empty array.
	      if(grantResults.length == 0) return; // 请求被中断：按取消处理
	      System.out.println("grantResults"+grantResults[0]);
	      // Only the first entry is read, which fits the single-permission requests that the check
	      // methods send.
	      System.out.println("permissions="+permissions[0]);
	      // shouldShowRequestPermissionRationale returns false after a denial where the user chose
	      // not to be asked again, so only the settings screen can grant it; when true, repeating
	      // the check shows the explanation dialog.
	      if(requestCode == AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE) {
		      if(grantResults[0]==PackageManager.PERMISSION_DENIED){
	        		// 被禁止后弹框
		    		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
		    			openSetting(AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE);
		    		} else {
		    			checkPhoneState();
		    		}
	      }else{
	    	         System.out.println("授权成功="+permissions[0]);
	    			 // Phone state granted, so the chain moves on to storage.
	    			 checkSD();
	      }
	      }else if(requestCode == AndroidTool.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
	    	  if(grantResults[0]==PackageManager.PERMISSION_DENIED){
	        		// 被禁止后弹框
	    		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
	    			openSetting(AndroidTool.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
	    		} else {
	    			checkSD();
	    		}
	    	  }else{
	    		  	// Storage granted ends the chain: permissions are marked done and any Login
	    		  	// waiting in isRequestLogin is replayed.
	    		  	isPermissions = true;
		    		if(isRequestLogin){
		    			Login();
		    		}
	    		  	System.out.println("完成授权链onRequestPermissionsResult");
	    	  }
	  		
	      }else if(requestCode == AndroidTool.PERMISSIONS_REQUEST_AUDIO) {
	    	  if(grantResults[0]==PackageManager.PERMISSION_DENIED){
	    		// 被禁止后弹框
	    		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
	    			openSetting(AndroidTool.PERMISSIONS_REQUEST_AUDIO);
	    		} else {
	    			checkAudio();
	    		}
	    	  }
	      }else if(requestCode == AndroidTool.PERMISSIONS_REQUEST_CAMERA) {
	    	  if(grantResults[0]==PackageManager.PERMISSION_DENIED){
	    		// 被禁止后弹框
	    		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
	    			openSetting(AndroidTool.PERMISSIONS_REQUEST_CAMERA);
	    		} else {
	    			checkCamera();
	    		}
	    	  }
	      }else if(requestCode == AndroidTool.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
	    	  if(grantResults[0]==PackageManager.PERMISSION_DENIED){
	    		// 被禁止后弹框
	    		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
	    			openSetting(AndroidTool.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
	    		} else {
	    			checkLocation();
	    		}
	    	  }
	      }
	  }
	  
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
		  // The settings screen opened by openSetting or ShowTips returns here with the permission
		  // code as request code; phone state and storage both restart at checkPhoneState, which
		  // goes on to checkSD once phone state is granted.
		  super.onActivityResult(requestCode, resultCode, data);
		  if(requestCode == AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE || requestCode == AndroidTool.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE){
			  checkPhoneState();
		  }else{
			  // Audio, camera and location codes re-run their own check after a return from
			  // settings; a request code matches at most one of these.
			  if(requestCode == AndroidTool.PERMISSIONS_REQUEST_AUDIO)
			  {
				  checkAudio();
			  }
			  if(requestCode == AndroidTool.PERMISSIONS_REQUEST_CAMERA){
				  checkCamera();
			  }
			  if(requestCode == AndroidTool.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION){
				  checkLocation();
			  }
			  // Every request code other than phone state and storage also reaches PhoneCamera,
			  // including the audio, camera and location codes handled above.
			  if(mPhoneCamera != null)
	   		  	{
	   		  		mPhoneCamera.onActivityResult(requestCode, resultCode, data);
	   		  	}
		  }
	  }
	
	
	private void openSetting(final int permissionsCode){
		// Non-cancelable dialog: the positive button opens this app's details screen using
		// permissionsCode as the request code, so onActivityResult re-runs the right check; the
		// negative button only shows a toast.
		new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert)
			.setMessage("提示\n"+"這些是遊戲的基本權限。 由於權限未獲得授權，請單擊“設置”進入設置中打開。")
			.setPositiveButton("設置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS , Uri.parse("package:"+UnityPlayerActivity.this.getPackageName()));
					startActivityForResult(intent,permissionsCode);
					}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showToastInfo("用戶拒絕授權，無法使用相關功能");
				}
			}).setCancelable(false).show();
	}

	
	public void showToastInfo(String info){
		// Short toast shown on the activity; callers in this class call it from dialog button
		// callbacks on the UI thread.
		Toast.makeText(UnityPlayerActivity.this, info, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Maps a permission code to its check method; an unknown code returns false. The result is
	 * true only when the permission is already granted at call time; when a dialog or request
	 * starts, it returns false and the answer arrives later through the callbacks.
	 */
	public boolean CheckMustPermissions(int permissionsState){
		boolean isAuthor = false ;
		System.out.println("CheckMustPermissions "+permissionsState); 
		switch(permissionsState)
		{
			case AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE:
			    isAuthor = checkPhoneState();
			    break;
			case AndroidTool.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: 			
				isAuthor = checkSD(); 		
				break;
			case AndroidTool.PERMISSIONS_REQUEST_AUDIO: 
				isAuthor = checkAudio();
				break;
			case AndroidTool.PERMISSIONS_REQUEST_CAMERA:
				isAuthor = checkCamera();
				break;
			case AndroidTool.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
				isAuthor = checkLocation();
				break;	
		}
		return isAuthor;
	}
	
	
	public void CheckPhoneStateAndSDState(){
		// If either phone state or storage is missing, a non-cancelable notice is shown whose
		// button starts checkPhoneState; if both are granted, permissions are marked done at once
		// and a pending Login is replayed.
		if(ContextCompat.checkSelfPermission(UnityPlayerActivity.this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(UnityPlayerActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
    		System.out.println("温馨提示");
    		new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert)
			.setMessage("爲了更好的遊戲體驗,請您開啟以下權限:\n"+"獲取設備碼:獲取設備詳細信息,優化遊戲體驗\n"+"存取資料:遊戲需要存儲一些數據，方便您更好的體驗遊戲")
			.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkPhoneState();
					}
			}).setCancelable(false).setTitle("溫馨提示").show();
    		}else{
    			System.out.println("温馨提示");
    		    isPermissions = true;
    		    if(isRequestLogin){
	    			Login();
	    		}
    		}
	}
	
	
	/**
	 * Same settings shortcut as openSetting, but with the tips text and a negative button that
	 * does nothing.
	 */
	public void ShowTips(final int permissionsCode){
		new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert)
		.setMessage("爲了更好的遊戲體驗,請您開啟以下權限:\n"+"獲取設備碼:獲取設備詳細信息,優化遊戲體驗\n"+"存取資料:遊戲需要存儲一些數據，方便您更好的體驗遊戲")
		.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS , Uri.parse("package:"+UnityPlayerActivity.this.getPackageName()));
				startActivityForResult(intent,permissionsCode);
				}
		}).setNegativeButton("拒絕",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(false).setTitle("溫馨提示").show();
	}
	
	public void CheckAudioState(){
		// The notice appears when either audio or storage is missing, but its button only runs
		// checkAudio, which asks for audio alone; when both are granted nothing happens.
		if(ContextCompat.checkSelfPermission(UnityPlayerActivity.this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(UnityPlayerActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			System.out.println("温馨提示");
			new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert)
			.setMessage("爲了更好的遊戲體驗,請您開啟以下權限:\n"+"麥克風:遊戲的語音聊天需要使用您的麥克風")
			.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkAudio();
					}
			}).setCancelable(false).setTitle("溫馨提示").show();
		}
	}
	
	/**
	 * Returns true only when phone state is already granted, after calling checkSD; that true says
	 * nothing about storage, which may still be pending. Otherwise it shows the explanation dialog
	 * when a rationale is due, or requests directly, and returns false.
	 */
	public boolean checkPhoneState() {  
        if (ContextCompat.checkSelfPermission(UnityPlayerActivity.this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED)//未开启电话权限  
        {  
	               if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayerActivity.this,Manifest.permission.READ_PHONE_STATE))
	               {  
	            	   System.out.println("解释权限");
		               // Positive button sends the request; negative shows a toast and then the
		               // ShowTips settings dialog.
		               new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("提示\n"+"獲取設備號可以準確分析廣告統計數據，以獲得更好的遊戲體驗。")  
		              .setPositiveButton("返回", new DialogInterface.OnClickListener() {  
		                   @Override  
		                  public void onClick(DialogInterface dialog,int which) {  
		                       ActivityCompat.requestPermissions(UnityPlayerActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE);
		                       }})  
		                  .setNegativeButton("拒絕",new DialogInterface.OnClickListener() {  
		                       @Override  
		                      public void onClick(DialogInterface dialog, int which) { 
		                    	    showToastInfo("您取消了電話權限授權，想要更好的體驗遊戲，可在設置中打開此權限");
		                    	    ShowTips(AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE);
		                        }  
		                  }).setCancelable(false).show();  
	               } else {  
	            	   System.out.println("开始请求权限");
			               ActivityCompat.requestPermissions(UnityPlayerActivity.this,new String[]{Manifest.permission.READ_PHONE_STATE},AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE);  
		            }  
	           }  else {  
	        	   checkSD();
	        	   return true;
	            }  
           return false;
    }  
	
	
	/**
	 * Same pattern as checkPhoneState for storage; when already granted it ends the chain by
	 * setting isPermissions and replaying a pending Login before returning true.
	 */
	public boolean checkSD() {  
        if (ContextCompat.checkSelfPermission(UnityPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)//未开启存储权限  
        {  
	               if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayerActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
	               {  
	            	   System.out.println("解释权限");
		               new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("提示\n"+"遊戲需要存儲一些數據，方便您更好地體驗遊戲。")  
		              .setPositiveButton("返回", new DialogInterface.OnClickListener() {  
		                   @Override  
		                  public void onClick(DialogInterface dialog,int which) {  
		                       ActivityCompat.requestPermissions(UnityPlayerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE);
		                       }})  
		                  .setNegativeButton("拒絕",new DialogInterface.OnClickListener() {  
		                       @Override  
		                      public void onClick(DialogInterface dialog, int which) { 
		                    	    showToastInfo("您取消了存儲權限授權，想要更好的體驗遊戲，可在設置中打開此權限");
		                    	    ShowTips(AndroidTool.PERMISSIONS_REQUEST_READ_PHONE_STATE);
		                        }  
		                  }).setCancelable(false).show();  
	               } else {  
	            	   System.out.println("开始请求权限");
			               ActivityCompat.requestPermissions(UnityPlayerActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},AndroidTool.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);  
		            }  
	           }  else {  
	        	    isPermissions = true;
	        	    if(isRequestLogin){
		    			Login();
		    		}
	        	    return true;
	            }  
           return false;
    }  
	
	/**
	 * Audio, camera and location checks follow the same pattern but chain nothing: true when
	 * already granted, otherwise false after starting a dialog or request.
	 */
	public boolean checkAudio() 
	{  
	         if (ContextCompat.checkSelfPermission(UnityPlayerActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)//未开启录音权限  
	         {  
	             if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayerActivity.this,Manifest.permission.RECORD_AUDIO))
	             {  
	            	  System.out.println("解释权限");
		               new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("該權限適用於遊戲中語音交流，打開此權限能更好的體驗遊戲。")  
		              .setPositiveButton("返回", new DialogInterface.OnClickListener() {  
		                   @Override  
		                  public void onClick(DialogInterface dialog,int which) {  
		                       ActivityCompat.requestPermissions(UnityPlayerActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, AndroidTool.PERMISSIONS_REQUEST_AUDIO);
		                       }})  
		                  .setNegativeButton("拒絕",new DialogInterface.OnClickListener() {  
		                       @Override  
		                      public void onClick(DialogInterface dialog, int which) {  
		                    	     // Refusing here only shows a toast; unlike the phone-state
		                    	     // and storage checks, no settings dialog follows.
		                    	     showToastInfo("您取消了語音權限授權，想要更好的體驗該功能，可在設置中打開此權限。");
		                        }  
		                  }).setCancelable(false).show();  
	             } else {  
	            	    System.out.println("开始请求权限");
			               ActivityCompat.requestPermissions(UnityPlayerActivity.this,new String[]{Manifest.permission.RECORD_AUDIO},AndroidTool.PERMISSIONS_REQUEST_AUDIO);  
		            }  
	           }  else {  
	        	   return true;
	            }  
         return false;
    }  
	
	public boolean checkCamera() {  
        if (ContextCompat.checkSelfPermission(UnityPlayerActivity.this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)//未开启相机权限  
        {  
	               if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayerActivity.this,Manifest.permission.CAMERA))
	               {  
	            	   System.out.println("解释权限");
		               new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("該權限應用於拍照，打開此權限能更好的體驗遊戲。")  
		              .setPositiveButton("返回", new DialogInterface.OnClickListener() {  
		                   @Override  
		                  public void onClick(DialogInterface dialog,int which) {  
		                       ActivityCompat.requestPermissions(UnityPlayerActivity.this, new String[]{Manifest.permission.CAMERA}, AndroidTool.PERMISSIONS_REQUEST_CAMERA);
		                       }})  
		                  .setNegativeButton("拒絕",new DialogInterface.OnClickListener() {  
		                       @Override  
		                      public void onClick(DialogInterface dialog, int which) {  
		                    	     showToastInfo("您取消了相機權限授權，想要更好的體驗該功能，可在設置中打開此權限。");
		                        }  
		                  }).setCancelable(false).show();  
	               } else {  
	            	   System.out.println("开始请求权限");
			               ActivityCompat.requestPermissions(UnityPlayerActivity.this,new String[]{Manifest.permission.CAMERA},AndroidTool.PERMISSIONS_REQUEST_CAMERA);  
		            }  
	           }  else {  
	        	   return true;
	            }  
          return false;
   }  
	   
	
	/**
	 * Only the coarse location permission is checked and requested here.
	 */
	public boolean checkLocation() {  
        if (ContextCompat.checkSelfPermission(UnityPlayerActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)//未开启定位权限  
        {  
	               if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayerActivity.this,Manifest.permission.ACCESS_COARSE_LOCATION))
	               {  
	            	   System.out.println("解释权限");
		               new AlertDialog.Builder(UnityPlayerActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("該權限應用於朋友圈定位，打開此權限能更好的體驗遊戲。")  
		              .setPositiveButton("返回", new DialogInterface.OnClickListener() {  
		                   @Override  
		                  public void onClick(DialogInterface dialog,int which) {  
		                       ActivityCompat.requestPermissions(UnityPlayerActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, AndroidTool.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
		                       }})  
		                  .setNegativeButton("拒絕",new DialogInterface.OnClickListener() {  
		                       @Override  
		                      public void onClick(DialogInterface dialog, int which) {  
		                    	     showToastInfo("您取消了定位權限授權，想要更好的體驗該功能，可在設置中打開此權限。");
		                        }  
		                  }).setCancelable(false).show();  
	               } else {  
	            	   System.out.println("开始请求权限");
			               ActivityCompat.requestPermissions(UnityPlayerActivity.this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},AndroidTool.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);  
		            }  
	           }  else {  
	        	   return true;
	            }  
        return false;
   }  

	
	/**
	 * Starts the location check and discards its result; any grant arrives later through
	 * onRequestPermissionsResult.
	 */
	public void AskLocalPermission()
	{
		checkLocation();
	}

}
