/*
 * Sets up a second-level screen with a toolbar back arrow, a fixed title and a segmented tab
 * layout, running initViews, initTitleBar and initData in that order.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;
import com.valritro.yooo.R;

/**
 * 个人话题 2级
 */
public class UserTopicsActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    SegmentTabLayout mSegmentTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_topics);
        // initViews must run first because initTitleBar writes into the title view that it finds.
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mSegmentTabLayout = (SegmentTabLayout) findViewById(R.id.segmentTabLayout);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("我的话题");

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void initData() {
        // Loading is left entirely to the base class implementation.
        super.initData();
    }
}
