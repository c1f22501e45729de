/*
 * Follows the same flow as ModifyElementActivity with its own layout and title: the user picks
 * tags and submits the selected ids, and the screen closes with RESULT_OK on a true answer. The
 * choices come from the inherited loadElements with "2", and the ids come from the inherited
 * getSelectedIds. Submit clicks are throttled to one per three seconds.
 */
package com.valritro.yooo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.functions.Action1;

public class ModifyMoeActivity extends BaseModifyElementActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    Button mBtnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_moe);
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        // These are base-class fields, assigned here before initData triggers loading.
        mSelectedFlowLayout = (TagFlowLayout) findViewById(R.id.selected_flow_layout);
        mTagLayout = (TagFlowLayout) findViewById(R.id.tagLayout);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("我的萌点");
        setSupportActionBar(mToolbar);
        // 显示返回键
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        RxView.clicks(mBtnSubmit)
                .throttleFirst(3, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                               @Override
                               public void call(Void aVoid) {
                                   // The id string is built at click time from the current
                                   // selection.
                                   String elementIds = getSelectedIds();
                                   goNext(elementIds);
                               }
                           }
                );
        loadElements("2");
    }

    private void goNext(String elementIds) {
        // The emptiness test uses the tag layout's selected positions rather than the id string,
        // so at least one tag must be selected before any request is sent.
        Set<Integer> selectedList = mTagLayout.getSelectedList();
        if (selectedList != null && selectedList.size() > 0) {
            // The screen closes with RESULT_OK only on a true answer. A false answer leaves it open
            // and shows nothing; an error leaves it open and shows the error.
            DataAccessUtil.updatePoints(elementIds, new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    T.show(e.getMessage());
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        T.show("更新成功");
                        // No result intent is attached; the caller gets only RESULT_OK.
                        ModifyMoeActivity.this.setResult(Activity.RESULT_OK);
                        ModifyMoeActivity.this.finish();
                    }
                }
            });
        } else {
            T.show("请至少选择一项");
        }

    }

}
