/*
 * Launches the camera or the gallery picker for a picture or a video on behalf of a Unity
 * activity, then finishes the job when the activity passes the result back to onActivityResult.
 * TakePicture and TakeVideo store the request in instance fields: directory, file name, capture or
 * pick mode, size limits and callback target. They then start an intent under one of the request
 * codes, and onActivityResult uses that code to choose the follow-up step. Pictures are decoded,
 * downscaled and saved with a 256x256 thumbnail, icon requests go through an extra crop activity,
 * and videos are recorded or copied and get a PNG frame thumbnail. Because all state lives in
 * fields, a new request overwrites the pending one, and success is reported through
 * UnitySendMessage to target.func.
 */
package com.draviza.googlech.tw;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhoneCamera
{
	private Uri uritemp;
	private Uri uri;
	/**
	 * Output URI handed to the camera: a FileProvider content URI on Android N and later,
	 * otherwise the plain file URI; the icon crop step reads the captured image from it again.
	 */
	Uri contenturi;
	private String path;
	private String pathtemp;
	private Intent intent;
	private String dir;
	private String filename;
	private int requestcode;
	private boolean bcapture;
	private String func;
	private String target;
	private String logfunc;
	private int iconscale;
	/**
	 * Pixel-count limit for pictures, but a byte limit for videos, since TakeVideo stores its
	 * maxsize argument here and it is later compared with File.length().
	 */
	private int maxsize;
	private UnityPlayerActivity mContext = null;
	
	/**
	 * onActivityResult only reacts to these four codes, so they must not clash with other request
	 * codes the activity uses.
	 */
	final static int CodeTakePicture = 10101;
	final static int CodeTakeIcon = 10102;
	final static int CodeClipPicture = 10103;
    final static int CodeTakeVideo = 10104;

	public PhoneCamera(UnityPlayerActivity activity) {
		mContext = activity;
	}
	
    private  void print(String str){
        AndroidTool.LogPhone("PhoneCamera", str);
    }
    
    /**
     * dir is concatenated directly, so it must end with a separator: dir "/sdcard/a/" and filename
     * "p" give pathtemp "/sdcard/a/p_temp.jpg" and path "/sdcard/a/p.jpg".
     */
    public void TakePicture(String dirv, String filenamev, boolean bcapturev, int iconscalev,
    		int maxpixelnum, String funcv, String targetv, String logfuncv)
    {
    	this.dir = dirv;
		this.filename = filenamev;
		this.bcapture = bcapturev;
		this.iconscale = iconscalev;
		this.maxsize = maxpixelnum;
		this.func = funcv;
		this.target = targetv;
		this.logfunc = logfuncv;
		
		print("进入TakePicture");
		this.pathtemp = this.dir + this.filename + "_temp" + ".jpg";
		this.path = this.dir + this.filename + ".jpg";
		this.uritemp = Uri.parse("file://" + this.pathtemp);
		this.uri = Uri.parse("file://" + this.path);
		print(this.uritemp.toString());
		print(this.uri.toString());
		// Any positive iconscale sends the result through the crop flow; the value itself is only
		// logged later.
		this.requestcode = this.iconscale > 0 ? CodeTakeIcon : CodeTakePicture;
		if (this.bcapture) 
		{
			this.intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			int targetVersion = mContext.getApplicationInfo().targetSdkVersion;
			// The content URI is used only when both the app's target SDK and the device are N or
			// later; the authority package name plus ".fileprovider" must match a provider
			// declared in the manifest.
			if (targetVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				contenturi = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(pathtemp));
				print("将裁剪 大小为  contenturi:"+contenturi);
				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, contenturi);
				this.intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else
			{
				// contenturi is set on this branch as well, so the crop step can use it regardless
				// of Android version.
				contenturi = uritemp;
				print("将裁剪 大小为  contenturi:"+contenturi);
				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, this.uritemp);
			}
			
		} 
		else 
		{
			// In pick mode, path and uri are still set above, so the chosen image is later written
			// to path.
			this.intent = new Intent(Intent.ACTION_PICK);
			this.intent.setDataAndType(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
		}
		
		print("启动activity");
		mContext.startActivityForResult(this.intent, this.requestcode);
    }

    /**
     * Here maxsize is also sent as the camera's EXTRA_SIZE_LIMIT; in pick mode path is assigned
     * only in onActivityResult, once the chosen file has been copied.
     */
    public void TakeVideo(String dirv, String filenamev, boolean bcapturev,
                          String funcv, String targetv, String logfuncv, int quality, int maxsize, int maxduration)
    {
        this.dir = dirv;
        this.filename = filenamev;
        this.bcapture = bcapturev;
        this.func = funcv;
        this.target = targetv;
        this.logfunc = logfuncv;
        this.maxsize = maxsize;
        
        print("进入TakePicture");
        this.requestcode = CodeTakeVideo;
        if (this.bcapture) 
        {
            path = this.dir + this.filename + ".mp4";
            uri = Uri.parse("file://" + this.path);
            
            this.intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            this.intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
            this.intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxsize);
            this.intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxduration);
        	int targetVersion = mContext.getApplicationInfo().targetSdkVersion;
			if (targetVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				contenturi = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(path));
				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, contenturi);
				this.intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else
			{
				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, this.uri);
			}
            
        } 
        else 
        {
            this.intent = new Intent(Intent.ACTION_PICK);
            this.intent.setDataAndType(
                                       android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                       "video/*");
        }
		
        print("启动activity");
        
        mContext.startActivityForResult(this.intent, this.requestcode);
    }
    
	/**
	 * Reads the captured temp file or the picked URI and decodes the full bitmap. If it has more
	 * than 1.2 times maxsize pixels, it is downscaled, then written as a JPEG at quality 100 to
	 * path along with a 256x256 "_mini.jpg". Any exception, including a failed decode, returns
	 * false.
	 */
	private boolean PostProcessImage(Intent data)
	{
		try
		{
			this.print("拍照完成或相册选择完成。");
			
			long currenttime = System.currentTimeMillis();
			InputStream is = this.mContext.getContentResolver().openInputStream((bcapture)?uritemp:data.getData());
			//如果原始图片尺寸超过maxpixelnum的20%则进行压缩。
			Bitmap baseBmp = BitmapFactory.decodeStream(is);
			is.close();
			
			int ow = baseBmp.getWidth();
			int oh = baseBmp.getHeight();
			int cpnum = ow * oh;
			this.print("阶段1	" + (System.currentTimeMillis() - currenttime));
			currenttime = System.currentTimeMillis();
			
			// Example: a 4000x3000 image has 12,000,000 pixels; with maxsize 3,000,000 that
			// exceeds 3,600,000, so scale = sqrt(4) = 2. The long side becomes ((2000+63)/64)*64 =
			// 2048 and the short side (int)(2048/1.333+0.5) = 1536.
			if (cpnum > this.maxsize * 1.2f)
			{
				float scale = (float)Math.sqrt((float)cpnum / this.maxsize);
				float wh = (float)ow / oh;
				if (wh > 1)
				{
					//宽大于高
					ow = (( (int)(ow / scale) + 63 ) / 64 ) * 64;
					oh = (int)(ow / wh + 0.5f);
					// The clamp keeps an extreme aspect ratio from producing a zero dimension,
					// which createScaledBitmap rejects.
					if (oh < 1) oh = 1;
				}
				else
				{
					//宽小于高
					oh = (((int)(oh / scale) + 63) / 64) * 64;
					ow = (int)(oh * wh + 0.5f);
					if (ow < 1) ow = 1;
				}
				baseBmp = Bitmap.createScaledBitmap(baseBmp, ow, oh, true);

				this.print("缩放完成 scale = " + scale);
			}
			else
				this.print("无需缩放");
			
			this.print("阶段2	" + (System.currentTimeMillis() - currenttime));
			currenttime = System.currentTimeMillis();
			
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			baseBmp.compress(CompressFormat.JPEG, 100, ms);
			
			this.print("阶段3	" + (System.currentTimeMillis() - currenttime));
			currenttime = System.currentTimeMillis();
			
			File f = new File(path);
			if (!f.exists()){
				f.createNewFile();
			}
			
			// append false truncates any older file at path.
			FileOutputStream fo = new FileOutputStream(f,false);
			fo.write(ms.toByteArray());
			fo.close();
			this.print("存图成功");
			this.print("阶段4	" + (System.currentTimeMillis() - currenttime));
			currenttime = System.currentTimeMillis();
			
			// The thumbnail is made from the already scaled bitmap and forced square, so
			// non-square images are stretched.
			baseBmp = Bitmap.createScaledBitmap(baseBmp, 256, 256, true);
			ms.reset();
			baseBmp.compress(CompressFormat.JPEG, 100, ms);
			// Strips ".jpg" from path, so "/sdcard/a/p.jpg" yields "/sdcard/a/p_mini.jpg".
			File f1 = new File(path.substring(0, path.length() - 4) + "_mini.jpg");
			if (!f1.exists())
				f1.createNewFile();
			FileOutputStream fo1 = new FileOutputStream(f1, false);
			fo1.write(ms.toByteArray());
			fo1.close();
			this.print("存缩略图成功");
			this.print("阶段5	" + (System.currentTimeMillis() - currenttime));
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The activity must forward its own onActivityResult here. The codes are distinct, so at most
	 * one of the blocks below runs.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.print("拍照 requestCode= " + requestCode + "  resultCode " + resultCode);
		if (requestCode == this.CodeTakePicture) {
			if (resultCode != Activity.RESULT_OK) {
				this.print("取消拍照或相册选择 code= " + resultCode);
			} else {
				boolean saved = this.PostProcessImage(data);
				if (this.bcapture){
					// The temp capture is deleted whether or not saving succeeded; the callback
					// passes the bare file name without extension.
					File f = new File(pathtemp);
					f.delete();
				}
				if (saved) // 存图失败时同取消，不回调
					this.mContext.UnitySendMessage(this.target, this.func, this.filename);
			}
		}
			
		if (requestCode == this.CodeTakeIcon) {
			if (resultCode != Activity.RESULT_OK) {
				this.print("取消拍照 code= " + resultCode);
			} else {
				this.print("将裁剪 大小为" + this.iconscale);
				Intent crop = new Intent("com.android.camera.action.CROP");

				// Inside this branch bcapture is false, so both ternaries resolve to the picked
				// URI.
				if (!bcapture){
					this.print("将裁剪 大小为  bcapture:"+((bcapture)?uritemp:data.getData()));
					crop.setDataAndType(((bcapture)?uritemp:data.getData()), "image/*");
				}else {
					crop.setDataAndType(contenturi, "image/*");
				}
				// The cropped 256x256 square is written straight to the final path through the
				// file URI.
				crop.putExtra(MediaStore.EXTRA_OUTPUT, this.uri);
				crop.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				crop.putExtra("scale", true);

				crop.putExtra("crop", "true");

				crop.putExtra("aspectX", 1);
				crop.putExtra("aspectY", 1);
				crop.putExtra("outputX", 256);
				crop.putExtra("outputY", 256);
				this.mContext.startActivityForResult(crop, this.CodeClipPicture);
			}
		}
		if (requestCode == this.CodeClipPicture) {
			if (resultCode != Activity.RESULT_OK) {
				this.print("取消裁剪code= " + resultCode);
			} else {
				this.print("裁剪完成");
				if (this.bcapture){
					File f = new File(pathtemp);
					this.print("裁剪完成:pathtemp"+pathtemp+"   filename  "+filename);
					f.delete();
				}
				this.print("将要调用111" + this.target + "." + this.func);
				this.mContext.UnitySendMessage(this.target, this.func, this.filename);
				this.print("回调完成");
			}
		}

		if(requestCode == CodeTakeVideo)
		{
			if (resultCode != Activity.RESULT_OK)
			{
				this.print("取消拍摄或视频选择 code= " + resultCode);
			}
			else
			{
				this.print("拍摄或视频选择完成。");
				// 回调前缀：'1' 成功，'0' 视频超出大小限制
				char filebet = '1';
				String filefullname = this.filename + ".mp4";

				if (!this.bcapture)
				{
					try
					{
						// The real path supplies both the extension and the file size. A null
						// result or a name without a dot throws, and the catch below ends without
						// a callback; "/x/clip.3gp" yields filefullname "v.3gp".
						String realname = getRealFilePath(mContext.getBaseContext(),data.getData());
						print("realname is "+realname);
						int startindex = realname.lastIndexOf('.');
						print("startindex is "+startindex);
						
						filefullname = this.filename + realname.substring(startindex);
						InputStream is = this.mContext.getContentResolver().openInputStream(data.getData());
						// A file over the byte limit is not copied, and only the prefix changes to
						// '0'.
						if (new File(realname).length() <= this.maxsize){
							path = this.dir + filefullname;
							
							this.print("将要进行文件复制 path = " + path);

							File f = new File(path);
							if (!f.exists())
							{
								f.createNewFile();
							}
							FileOutputStream fo = new FileOutputStream(f,false);
							
							
							//以下是分次读取
							int c = 0;
							// Copies in 100 KB chunks until read returns no more bytes.
							byte[] bt = new byte[1024 * 100];
							while (true)
							{
								c = is.read(bt);
								if (c > 0)
								{
									fo.write(bt, 0, c);
								}
								else 
									break;
							}
							
							fo.close();
						}else{
							filebet = '0';
							//视频超出部分
						}
						is.close();
					}
					catch(Exception e){
						e.printStackTrace();
						return; // 复制失败时同取消，不回调
					}
				}

				// Grabs a frame from the video at path and saves it as a 256x256 PNG, e.g.
				// "/sdcard/a/v.mp4.png". Failures here are only logged, and the callback below is
				// still sent.
				try {
					
					MediaMetadataRetriever media = new MediaMetadataRetriever();
					media.setDataSource(this.path);
					Bitmap baseBmp = media.getFrameAtTime();
					media.release();
					
					this.print("原先宽度是" + baseBmp.getWidth());
					
					baseBmp = Bitmap.createScaledBitmap(baseBmp, 256, 256, true);
					ByteArrayOutputStream ms = new ByteArrayOutputStream();
					baseBmp.compress(CompressFormat.PNG, 100, ms);
					File f = new File(this.path + ".png");
					if (!f.exists()){
						f.createNewFile();
					}
					
					FileOutputStream fo = new FileOutputStream(f,false);
					fo.write(ms.toByteArray());
					fo.close();
					
				}catch(Exception e){
					e.printStackTrace();
				}
				this.print("将要调用" + this.target + "." + this.func);
				this.mContext.UnitySendMessage(this.target, this.func, filebet + filefullname);
				this.print("回调完成");
			}
		}
	}


	
	/**
	 * Maps a URI to a filesystem path. A missing scheme or a file scheme returns the URI's own
	 * path, and a content scheme queries the media DATA column of the first row. A null URI, any
	 * other scheme, an empty cursor or a missing column returns null.
	 */
	public static String getRealFilePath( final Context context, final Uri uri ) {
		if (null == uri) return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null){
			data = uri.getPath();
		}
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		}
		else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA },
					null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}
}
