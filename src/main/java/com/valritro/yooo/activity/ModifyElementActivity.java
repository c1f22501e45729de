/*
 * Lets the user choose items in a tag layout and submit the chosen ids, then closes with RESULT_OK
 * when the server accepts them. Views and the two tag layouts are bound here, while loading the
 * choices and building the id string come from BaseModifyElementActivity. Submit clicks pass
 * through a three-second throttle before they reach goNext.
 */
package com.valritro.yooo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.functions.Action1;

public class ModifyElementActivity extends BaseModifyElementActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    Button mBtnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_element);
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        // These fields are declared in the base class; they are assigned here, before initData
        // calls loadElements.
        mSelectedFlowLayout = (TagFlowLayout) findViewById(R.id.selected_flow_layout);
        mTagLayout = (TagFlowLayout) findViewById(R.id.tagLayout);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("我的次元");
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
                                   // The ids are read at click time, so they reflect the selection
                                   // at the moment the button is pressed.
                                   String elementIds = getSelectedIds();
                                   goNext(elementIds);
                               }
                           }
                );
        // Passes "1" to the inherited loader; ModifyMoeActivity passes "2" to the same method.
        loadElements("1");
    }

    /**
     * An empty id string sends nothing and asks the user to pick at least one item. The screen
     * closes only when the answer is true. A false answer keeps it open with no message; an error
     * keeps it open and shows the error.
     */
    private void goNext(String elementIds) {
        if (!TextUtils.isEmpty(elementIds)) {
            DataAccessUtil.updateNatures(elementIds, new Subscriber<Boolean>() {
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
                        // The result carries no data, so the caller learns only that the update
                        // succeeded.
                        ModifyElementActivity.this.setResult(Activity.RESULT_OK);
                        ModifyElementActivity.this.finish();
                    }
                }
            });
        } else {
            T.show("请至少选择一项");
        }

    }

}
