/*
 * Lets the user report a topic with a short reason. The topic id comes from the topic_id extra of
 * the launching intent. A text watcher keeps mReportContent and a length counter current, and the
 * submit button passes the id and text to DataAccessUtil.reportTopic, closing the screen when the
 * server returns true.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.valritro.yooo.R;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import rx.Subscriber;
import rx.functions.Action1;

public class ReportTopicActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    EditText mEtContent;
    TextView mTvNum;
    Button mBtnSubmit;
    /**
     * Stays null when the intent has no extras, and becomes empty when the extras lack topic_id.
     */
    private String mTopicId = null;
    private String mReportContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_topic);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mTopicId = extras.getString("topic_id","");
        }
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtContent = (EditText) findViewById(R.id.et_content);
        mTvNum = (TextView) findViewById(R.id.tv_num);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("举报内容");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        // mReportContent mirrors the field on every change, so submit sends the latest text; the
        // counter shows the length over 40, for example 12/40.
        RxTextView.textChanges(mEtContent).subscribe(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                int length = charSequence.length();
                mTvNum.setText(length + "/40");
                mReportContent = charSequence.toString();
            }
        });
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is checked here: a null id or empty text is passed straight to
                // reportTopic.
                reportTopic(mTopicId,mReportContent);
            }
        });
    }

    public void reportTopic(String topicId,String reportContent){
        DataAccessUtil.reportTopic(topicId, reportContent, new Subscriber<Boolean>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onCompleted() {
                dismissLoading();
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // Only true finishes the screen. False leaves it open, with the dialog closed by
                // onCompleted, and no result code is set for the caller.
                if(aBoolean){
                    T.show("举报成功");
                    ReportTopicActivity.this.finish();
                }
            }
        });
    }
}
