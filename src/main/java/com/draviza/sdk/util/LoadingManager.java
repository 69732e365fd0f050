/*
 * Keeps one process-wide ProgressDialog and replaces it each time a loading message is shown. The
 * instance lives in a lazily initialised holder class. showLoading posts its work to the
 * activity's UI thread, dismissing any previous dialog before creating and showing a new one, and
 * dismissLoading hides whichever dialog was created last.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.draviza.sdk.log.LogHelper;

/**
 * 进度加载框
 */
public class LoadingManager {

    /**
     * The JVM initialises this holder only on the first getInstance call, once and under
     * class-initialisation locking, so the singleton is created lazily without explicit
     * synchronisation.
     */
    private static class InstanceHolder {
        //在内部类被加载和初始化时，才创建instance实例对象
        private static LoadingManager INSTANCE = new LoadingManager();
    }

    public static LoadingManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Shared by all callers; holds the dialog created last, even after it has been dismissed.
     */
    private ProgressDialog loadingDialog;

    public void showLoading(Activity activity) {
        showLoading(activity, null);
    }

    public void showLoading(Activity activity, String msg) {
        showLoading(activity, msg, false);
    }

    public void showLoading(final Activity activity, final String msg, final boolean outsideCancel) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // No dialog is created for a finishing activity, and the previous one is then
                    // left untouched.
                    if (!activity.isFinishing()) {
                        try {
                            if (LoadingManager.this.loadingDialog != null) {
                                // Dismissing first keeps only one dialog on screen; any failure
                                // here is printed and ignored.
                                LoadingManager.this.loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LoadingManager.this.loadingDialog = new ProgressDialog(activity);

                        if (msg != null)
                            LoadingManager.this.loadingDialog.setMessage(msg);
                        else {
                            LoadingManager.this.loadingDialog.setMessage("Loading...");
                        }

                        // outsideCancel goes straight to setCancelable, which governs whether the
                        // back key can cancel the dialog.
                        LoadingManager.this.loadingDialog.setCancelable(outsideCancel);
                        LoadingManager.this.loadingDialog.show();
                    }
                }
            });
        }
    }


    /**
     * Because showLoading builds its dialog in a posted task, a dismissLoading that runs before
     * that task only affects the earlier dialog, if any.
     */
    public void dismissLoading() {
        if (loadingDialog == null) {
            LogHelper.logCallSite("mLoadingDialog is null in function dismissLoadingDialog");
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

}
