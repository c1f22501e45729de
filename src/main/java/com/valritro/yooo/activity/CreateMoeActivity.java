/*
 * Moe-point picking screen built on BaseModifyElementActivity. onCreate sets the layout and
 * registers with EventBus, and finds the views before initData calls loadElements("2"), so both
 * tag layouts exist when results arrive. The complete button sends the chosen ids through
 * DataAccessUtil.updatePoints. On success the screen opens HomeActivity and finishes, while skip
 * opens HomeActivity without saving. A FLAG_LOGIN event finishes this screen, and the success path
 * posts that event itself, so other subscribed screens close as well.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.event.YoooEvent;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.functions.Action1;

public class CreateMoeActivity extends BaseModifyElementActivity {

    Button mBtnComplete;
    TextView mTvSkip;
    Toolbar mToolbar;
    TextView mTvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_moe);
        // The guard matters because EventBus throws if the same subscriber is registered twice.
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
        mBtnComplete = (Button) findViewById(R.id.btn_complete);
        mTvSkip = (TextView) findViewById(R.id.tv_skip);
        mTagLayout = (TagFlowLayout) findViewById(R.id.tagLayout);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("我的萌点");
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        // throttleFirst ignores further taps for 3 seconds after one is handled, so one press
        // sends one update.
        RxView.clicks(mBtnComplete).throttleFirst(3L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                goNext(getSelectedIds());
            }
        });

        RxView.clicks(mTvSkip).throttleFirst(2L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                Intent intent = new Intent(CreateMoeActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });
        // "2" makes loadElements fetch moe points.
        loadElements("2");
    }

    @Subscribe
    public void onReceivedEvent(YoooEvent event) {
        if (event.getEventFlag() == YoooEvent.FLAG_LOGIN) {
            finish();
        }
    }

    private void goNext(String elementPointIds) {
        // Emptiness is checked on the layout's own selected list, while the ids sent come from
        // mSelectedElements through getSelectedIds.
        Set<Integer> selectedList = mTagLayout.getSelectedList();
        if (selectedList != null && selectedList.size() > 0) {
            DataAccessUtil.updatePoints(elementPointIds, new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    T.show(e.getMessage());
                }

                @Override
                public void onNext(Boolean result) {
                    // A false result does nothing visible. Only true leaves the screen.
                    if (result) {
                        Intent intent = new Intent(CreateMoeActivity.this, HomeActivity.class);
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                        // Posted after finish so that CreatePropertiesActivity and any other
                        // FLAG_LOGIN subscriber close too.
                        EventBus.getDefault().post(new YoooEvent(YoooEvent.FLAG_LOGIN));
                    }
                }
            });
        } else {
            T.show("请至少选择一项");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the bus no longer delivers events to the destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
