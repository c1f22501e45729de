/*
 * Hosts two tab pages of topics, the user's published topics and the ones they follow, each a
 * MyTopicFragment built with one of the type constants. The fragments and mTitles are matched by
 * index in PagerFragmentAdapter, and the TabLayout is then bound to the ViewPager so tab taps and
 * swipes stay in sync.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.adapter.PagerFragmentAdapter;
import com.valritro.yooo.fragment.MyTopicFragment;

import java.util.ArrayList;

/**
 * 我的话题： 发布的话题；关注的话题
 */
public class MyTopicsActivity extends BaseActivity {
    Toolbar mToolbar;
    TextView mTvTitle;
    TabLayout mTagLayout;
    ViewPager mViewPager;

    private final String[] mTitles = new String[]{"发布的话题", "关注的话题"};
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * These are the values handed to MyTopicFragment.newInstance to pick which list a page loads.
     */
    public static final int TOPIC_TYPE_MY_PUBLISH = 1;
    public static final int TOPIC_TYPE_MY_ATTENTION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topics);
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTagLayout = (TabLayout) findViewById(R.id.tagLayout);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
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
        //发布的话题
        MyTopicFragment myPublishedFragment = MyTopicFragment.newInstance(TOPIC_TYPE_MY_PUBLISH);
        //关注的话题
        MyTopicFragment myAttentionFragment = MyTopicFragment.newInstance(TOPIC_TYPE_MY_ATTENTION);
        // Order must match mTitles, as index 0 is the published list and index 1 the followed
        // list.
        mFragments.add(myPublishedFragment);
        mFragments.add(myAttentionFragment);
        PagerFragmentAdapter adapter = new PagerFragmentAdapter(getSupportFragmentManager(), mTitles, mFragments);
        mViewPager.setAdapter(adapter);
        // The tabs added by hand are rebuilt by setupWithViewPager, which repopulates the
        // TabLayout from the pager's adapter.
        mTagLayout.addTab(mTagLayout.newTab().setText(mTitles[0]));
        mTagLayout.addTab(mTagLayout.newTab().setText(mTitles[1]));
        mTagLayout.setupWithViewPager(mViewPager);

    }

}
