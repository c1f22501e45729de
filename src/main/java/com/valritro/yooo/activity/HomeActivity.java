/*
 * Hosts the main pager and routes results. Five fragments are placed in a ViewPager tied to the
 * TabLayout, and onAttachFragment keeps references to the feed page and the profile page. The
 * publish button opens PublishTopicActivity for a result, and a successful publish refreshes the
 * feed. showSelectPhotoDialog drives the inherited camera and gallery flow, and the uploaded cover
 * is forwarded to MineFragment.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.PagerFragmentAdapter;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.dialog.SelectPhotoDialog;
import com.valritro.yooo.fragment.AttentionFragment;
import com.valritro.yooo.fragment.CircleFragment;
import com.valritro.yooo.fragment.FriendsTopicFragment;
import com.valritro.yooo.fragment.MineFragment;
import com.valritro.yooo.fragment.NewestTopicFragment;

import java.util.ArrayList;

/**
 * Main screen: five pages kept alive in a pager with a bottom tab bar, and the publish button.
 */
public class HomeActivity extends CropActivity implements View.OnClickListener {
    /**
     * Must differ from CropActivity's request codes, since super.onActivityResult sees this result
     * as well.
     */
    private static final int REQUEST_PUBLISH_TOPIC = 0x7A03;

    ViewPager mViewPager;
    TabLayout mTabLayout;
    TextView mTvPublish;

    /**
     * Filled by onAttachFragment, so they point to the instances the pager actually shows rather
     * than to those built in initData.
     */
    private NewestTopicFragment mNewestTopicFragment;
    private MineFragment mMineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // initViews must run first, because initData uses mViewPager.
        initViews();
        initData();
    }

    @Override
    public void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mTvPublish = (TextView) findViewById(R.id.tv_publish);
        mTvPublish.setOnClickListener(this);
    }

    @Override
    public void initData() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(NewestTopicFragment.newInstance("", ""));
        fragments.add(AttentionFragment.newInstance("", ""));
        fragments.add(FriendsTopicFragment.newInstance("", ""));
        fragments.add(new CircleFragment());
        fragments.add(MineFragment.newInstance("", ""));
        // Every page stays alive: CircleFragment registers with EventBus only when its view is made.
        mViewPager.setOffscreenPageLimit(fragments.size() - 1);
        mViewPager.setAdapter(new PagerFragmentAdapter(getSupportFragmentManager(),
                new String[]{"首页", "关注", "好友", "圈子", "我的"}, fragments));
        // Builds one tab per page, named from getPageTitle, so the title array and the fragment
        // list must match in length and order.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Also sees the pages restored after the activity is recreated.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof NewestTopicFragment) {
            mNewestTopicFragment = (NewestTopicFragment) fragment;
        } else if (fragment instanceof MineFragment) {
            mMineFragment = (MineFragment) fragment;
        }
    }

    @Override
    public void onClick(View v) {
        // Only mTvPublish is registered with this listener, so the clicked view is not checked.
        startActivityForResult(new Intent(this, PublishTopicActivity.class), REQUEST_PUBLISH_TOPIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands the pages their own results and takes the cover pictures.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PUBLISH_TOPIC && resultCode == RESULT_OK) {
            // The feed's own pull-to-refresh: back to page 1 with the new topic.
            ((XRecyclerView) mNewestTopicFragment.getView().findViewById(R.id.xRecyclerView)).setRefreshing(true);
        }
    }

    /**
     * The cover picture of MineFragment (flag 110).
     */
    public void showSelectPhotoDialog() {
        SelectPhotoDialog dialog = SelectPhotoDialog.newInstance("", "");
        dialog.setShowCoverPrompt(true);
        dialog.setSelectListener(new SelectPhotoDialog.OnSelectListener() {
            @Override
            public void onCameraSelected(View view) {
                // "cover" names the cache files, and since it is not headImage the upload uses an
                // image token.
                captureImageByCamera("cover", 110);
            }

            @Override
            public void onPhotoSelected(View view) {
                pickFromGallery("cover", 110);
            }
        });
        dialog.show(getFragmentManager(), "SelectPhotoDialog");
    }

    @Override
    void onUploadImageResult(ImageDetail imageDetail) {
        // Runs from the upload callback on the main thread; it relies on MineFragment having been
        // attached so that mMineFragment is set.
        mMineFragment.onUploadImageResult(imageDetail);
    }
}
