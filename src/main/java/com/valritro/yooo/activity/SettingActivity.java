/*
 * Settings screen that shows the cache size and handles taps on its rows. Clearing the cache,
 * opening feedback, opening the terms page, opening the change-password screen and logging out are
 * all dispatched from one onClick by view id. Logging out clears stored cookies and user data,
 * finishes every activity ActivityManagerUtil lists, and then opens the login screen.
 */
package com.valritro.yooo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.utils.ActivityManagerUtil;
import com.valritro.yooo.utils.CookieUtil;
import com.valritro.yooo.utils.DataCleanManager;
import com.valritro.yooo.utils.UserUtil;

import java.util.List;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{
    Toolbar mToolbar;
    TextView mTvTitle;
    LinearLayout mLlCleanCache;
    TextView mTvCacheNum;
    LinearLayout mLlFeedback;
    LinearLayout mLlProtocol;
    LinearLayout mLlChangePassword;
    LinearLayout mLlExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initViews comes first because initTitleBar and initData use the views it looks up.
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mLlCleanCache = (LinearLayout) findViewById(R.id.ll_clean_cache);
        mTvCacheNum = (TextView) findViewById(R.id.tv_cache_num);
        mLlFeedback = (LinearLayout) findViewById(R.id.ll_feedback);
        mLlProtocol = (LinearLayout) findViewById(R.id.ll_protocol);
        mLlChangePassword = (LinearLayout) findViewById(R.id.ll_change_password);
        mLlExit = (LinearLayout) findViewById(R.id.ll_exit);

        mLlCleanCache.setOnClickListener(this);
        mLlChangePassword.setOnClickListener(this);
        mLlFeedback.setOnClickListener(this);
        mLlExit.setOnClickListener(this);
        mLlProtocol.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("设置");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        // "0M" is kept if reading the size throws, so the label still shows a value.
        String totalCacheSize = "0M";
        try {
            totalCacheSize = DataCleanManager.getTotalCacheSize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTvCacheNum.setText("缓存(" + totalCacheSize + ")");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_clean_cache:
                // 清理缓存
                DataCleanManager.clearAllCache(this);
                // The label is set to zero directly after clearing instead of measuring the cache
                // again.
                mTvCacheNum.setText("缓存(0k)");
                break;
            case R.id.ll_feedback:
                // 反馈
                startActivity(new Intent(this, FeedbackActivity.class));

                break;
            case R.id.ll_protocol:
                // WebActivity gets its title and the address of a page bundled in the app's
                // assets, under the keys web_title and web_url.
                Bundle bundle = new Bundle();
                bundle.putString("web_title", "条款和隐私");
                bundle.putString("web_url", "file:///android_asset/service.html");
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ll_change_password:
                // 修改密码
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.ll_exit:
                // 退出登录
                exit();
                break;
            default:
                break;
        }
    }

    /**
     * 退出登录
     */
    private void exit() {
        // The list is read before cookies and user data are cleared, and then each listed activity
        // is finished; a null or empty list skips the loop.
        List<Activity> activities = ActivityManagerUtil.getActivities();
        CookieUtil.clearAllCookies();
        UserUtil.clear();
        if (activities != null && activities.size() > 0) {
            for (int i = 0; i < activities.size(); i++) {
                activities.get(i).finish();
            }
        }
        // Calling finish does not stop the caller at once, so the login screen is started even if
        // this activity was among those finished.
        startActivity(new Intent(this, LoginActivity.class));
    }

}
