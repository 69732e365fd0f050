/*
 * Uploads and downloads files in an OSS bucket for a Unity activity, and reports each outcome back
 * to Unity as a text message. InitAliYunByData must run first, because it stores the default
 * bucket and builds the client that every transfer uses. UploadFile forwards to UpLoadFileBucket
 * with the stored bucket, while DownloadFile takes its bucket as an argument. Transfers run
 * asynchronously. Their callbacks send an aliyun_upload or aliyun_download message with the object
 * key to SDKCallbackUnity on PlatformSDKListener, with result 0 on success and 5 on failure.
 */
package com.draviza.googlech.tw;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AliYunSDK {
	private UnityPlayerActivity mContext = null;
	/**
	 * Stays null until InitAliYunByData runs; UpLoadFileBucket checks it before use.
	 */
	private OSS oss;
	/**
	 * Default bucket used by UploadFile; it is null until InitAliYunByData stores it.
	 */
	private String bucketName;

	/**
	 * The activity supplies the application context for the client, the logging calls and the
	 * channel to Unity.
	 */
	public AliYunSDK(UnityPlayerActivity pContext) {
		mContext = pContext;
		Init();
	}

	private void Init() {
	}

	/**
	 * Calling this again replaces both the client and the default bucket, so later transfers use
	 * the new settings.
	 */
	public void InitAliYunByData(String pAccessKeyId, String pSecretKeyId, String pEndPoint, String pBucketName){
		AndroidTool.LogPhone("sd_log", "");
		bucketName = pBucketName;
		OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(pAccessKeyId, pSecretKeyId, "");
		ClientConfiguration conf = new ClientConfiguration();
		// Connect and socket timeouts are 15 * 1000 = 15000 ms each. At most 5 requests run at
		// once, and 2 retries after a failed attempt allow up to 3 tries per request.
		conf.setConnectionTimeout(15 * 1000);
		conf.setSocketTimeout(15 * 1000);
		conf.setMaxConcurrentRequest(5);
		conf.setMaxErrorRetry(2);
		oss = new OSSClient(mContext.getApplicationContext(), pEndPoint, credentialProvider, conf);
	}

	/**
	 * Returns at once, and the result arrives later through the completion callback. Without a
	 * client, only a log line is written and Unity receives no message.
	 */
	public void UpLoadFileBucket(final String pBucketName, String pKey,String pFilePath) {
		if (oss == null) {
			mContext.LogPhone("");

		} else {
			mContext.LogPhone("" + pFilePath);
			PutObjectRequest put = new PutObjectRequest(pBucketName, pKey, pFilePath);
			// Progress is only logged; for example, a quarter of a 4 KB file logs currentSize:
			// 1024 totalSize: 4096.
			put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
					mContext.LogPhone("currentSize: " + currentSize + " totalSize: " + totalSize);
				}
			});
			oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request, PutObjectResult result) {
					String key = request.getObjectKey();
					mContext.LogPhone("");
					// For key a/b.png this reads aliyun_upload:key=a/b.png,result=0.
					String message = "aliyun_upload:key=" + key + ",result=0";
					mContext.UnitySendMessage("PlatformSDKListener", "SDKCallbackUnity", message);
					System.gc();
				}

				@Override
				public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
					mContext.LogPhone("");
					String key = request.getObjectKey();
					String message = "aliyun_upload:key=" + key + ",result=5";
					mContext.UnitySendMessage("PlatformSDKListener", "SDKCallbackUnity", message);
					if (clientExcepion != null) {
						clientExcepion.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Relies on the bucket stored by InitAliYunByData.
	 */
	public void UploadFile(String pKey, String pPath) {
		mContext.LogPhone("" + bucketName);
		UpLoadFileBucket(bucketName, pKey, pPath);
	}
	/**
	 * Once the request completes, the object's content is streamed into the file at fielPath.
	 */
	public void DownloadFile(String pBuckektName, final String pKey, final String fielPath, boolean pIsOverride){
		mContext.LogPhone("DownloadFile key = " + pKey);
		GetObjectRequest get = new GetObjectRequest(pBuckektName, pKey);
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
            	mContext.LogPhone(" currentSize = " + currentSize + " totalSize = " + totalSize);
            }
        });
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream inputStream = result.getObjectContent();
                FileOutputStream fos = null;
                try {
                	
                    // Opening the stream creates the file or truncates an existing one.
                    fos = new FileOutputStream(fielPath);
                    byte[] buffer = new byte[2048]; 
                    int len; 
                    // read returns -1 at end of stream. Each pass writes only len bytes, because
                    // the last chunk may fill only part of the 2048-byte buffer.
                    while ((len =inputStream.read(buffer)) != -1)
					{
                    	fos.write(buffer, 0, len);
					}
                    // The finally block closes the streams again, so they are still released when
                    // an exception skips these lines.
                    inputStream.close();
                    fos.close();
					String message = "aliyun_download:key=" + request.getObjectKey() + ",result=0";
                    mContext.UnitySendMessage("PlatformSDKListener", "SDKCallbackUnity", message);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					mContext.UnitySendMessage("PlatformSDKListener", "SDKCallbackUnity", "aliyun_download:key=" + request.getObjectKey() + ",result=5");
				} catch (IOException e) {
					e.printStackTrace();
					mContext.UnitySendMessage("PlatformSDKListener", "SDKCallbackUnity", "aliyun_download:key=" + request.getObjectKey() + ",result=5");
				} finally {
					try {
						inputStream.close();
						if (fos != null) fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
            }
    
            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
            	// A failed request sends the same result 5 as a local write failure, so Unity
            	// receives the same message for both.
            	String message = "aliyun_download:key=" + request.getObjectKey() + ",result=5";
            	mContext.UnitySendMessage("PlatformSDKListener", "SDKCallbackUnity", message);
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                }
            }
        });
	}
}
