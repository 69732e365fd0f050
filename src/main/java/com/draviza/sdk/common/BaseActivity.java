package com.draviza.sdk.common;

import android.support.v4.app.FragmentActivity;

/**
 * sdk 界面的基类
 */
public class BaseActivity extends FragmentActivity {
}
