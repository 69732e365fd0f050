/*
 * Customer-service screen with three tab buttons. Each click builds a new fragment and replaces
 * the content area, so a tab's state is lost when the user switches away. Only the submit-question
 * tab gets arguments, copied from the role and zone fields of sdk_params.
 */
package com.draviza.sdk.customerservice;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.draviza.sdk.R;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.param.SDKParams;

/**
 * 客服中心：提交问题、我的问题、未完成订单三个分页
 * <p>
 * intent extra：sdk_params（role_id、role_name、zone_id、zone_name，没有时用已保存的角色），
 * orientation（屏幕方向，同游戏界面）
 */
public class MAPICustomerServiceActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller supplies the orientation so this screen matches the game; without the extra
        // the system chooses.
        setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(R.layout.mapi_activity_customer_service);
        findViewById(R.id.tab_submit_question).setOnClickListener(this);
        findViewById(R.id.tab_my_questions).setOnClickListener(this);
        findViewById(R.id.tab_pending_orders).setOnClickListener(this);
        // When the activity is recreated, the fragment manager restores the current tab, so the
        // default tab is added only on first creation.
        if (savedInstanceState == null) {
            showTab(R.id.tab_submit_question);
        }
    }

    @Override
    public void onClick(View v) {
        showTab(v.getId());
    }

    private void showTab(int id) {
        Fragment fragment;
        if (id == R.id.tab_my_questions) {
            fragment = new QuestionReplyFragment();
        } else if (id == R.id.tab_pending_orders) {
            fragment = new PendingOrderFragment();
        } else {
            // Any id other than the two above falls through to the submit tab, which is also the
            // tab shown at startup.
            fragment = new SubmitQuestionFragment();
            SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
            if (sdkParams != null) {
                // 角色信息为空时 SubmitQuestionFragment 使用已保存的角色
                Bundle bundle = new Bundle();
                bundle.putString("roleId", sdkParams.get("role_id", ""));
                bundle.putString("roleName", sdkParams.get("role_name", ""));
                // The zone fields are handed over under server key names, so zone and server name
                // the same value on the two sides.
                bundle.putString("serverId", sdkParams.get("zone_id", ""));
                bundle.putString("serverName", sdkParams.get("zone_name", ""));
                fragment.setArguments(bundle);
            }
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.customer_service_content, fragment)
                .commit();
    }
}
