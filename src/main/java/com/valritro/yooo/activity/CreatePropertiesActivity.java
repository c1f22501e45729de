/*
 * First step of picking elements. It shows secondary element natures through loadElements("1") and
 * submits the chosen ids with DataAccessUtil.updateNatures. Success opens CreateMoeActivity and
 * sets RESULT_OK but keeps this screen open, while skip opens CreateMoeActivity and finishes at
 * once. The screen stays registered on EventBus until destroyed, so the FLAG_LOGIN event that
 * CreateMoeActivity posts after saving closes it.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.event.YoooEvent;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.functions.Action1;

public class CreatePropertiesActivity extends BaseModifyElementActivity {


    Toolbar mToolbar;
    TextView mTvTitle;
    Button mBtnMyMoe;
    TextView mTvSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_properties);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mSelectedFlowLayout = (TagFlowLayout) findViewById(R.id.selected_flow_layout);
        mTagLayout = (TagFlowLayout) findViewById(R.id.tagLayout);
        mBtnMyMoe = (Button) findViewById(R.id.btn_my_moe);
        mTvSkip = (TextView) findViewById(R.id.tv_skip);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("我的次元");
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {

        // The 3-second throttle keeps repeated taps from sending several updates.
        RxView.clicks(mBtnMyMoe).throttleFirst(3L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                goNext(getSelectedIds());
            }
        });
        RxView.clicks(mTvSkip).throttleFirst(2L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {


            @Override
            public void call(Void aVoid) {
                Intent intent = new Intent(CreatePropertiesActivity.this, CreateMoeActivity.class);
                startActivity(intent);
                // 跳过也要把自己消除
                finish();
            }
        });
        // "1" makes loadElements fetch secondary element natures.
        loadElements("1");
    }

    @Subscribe
    public void onReceivedEvent(YoooEvent event) {
        if (event.getEventFlag() == YoooEvent.FLAG_LOGIN) {
            finish();
        }
    }

    private void goNext(String elementNatureIds) {
        // The check uses the joined id string, which getSelectedIds leaves empty when nothing is
        // selected.
        if (TextUtils.isEmpty(elementNatureIds)) {
            T.show("请至少选择一项");
            return;
        }
        DataAccessUtil.updateNatures(elementNatureIds, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Errors only show a toast, so the user stays here and can submit again.
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean result) {
                if (result) {
                    T.show("更新成功");
                    Intent intent = new Intent(CreatePropertiesActivity.this, CreateMoeActivity.class);
                    startActivity(intent);
                    // Unlike the skip path, this does not finish. The screen stays until
                    // FLAG_LOGIN arrives or the user goes back.
                    setResult(RESULT_OK);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering ends FLAG_LOGIN delivery to this destroyed screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
