/*
 * Base class for the sdk's fragments, with toast helpers that skip the toast whenever the fragment
 * has no activity, for example after it is detached.
 */
package com.draviza.sdk.common;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * sdk fragment 的基类
 */
public class BaseFragment extends Fragment {

    protected void showShortToast(String msg) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showLongToast(String msg) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }
}
