/*
 * Edits the user's profile description: a text-change subscription tracks the current text and a
 * remaining-character count, and submit sends that text. On a true answer the screen returns
 * RESULT_OK with the new text under description and closes. A loading indicator covers the request
 * until completion or error.
 */
package com.valritro.yooo.activity;

import android.app.Activity;
import android.content.Intent;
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

public class ModifyUserDescriptionActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    EditText mEtContent;
    TextView mTvNum;
    Button mBtnSubmit;

    /**
     * Text last emitted by the field, sent on submit.
     */
    private String mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_description);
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
    public void initData() {
        // textChanges emits the current text as soon as it is subscribed, so mContent holds the
        // field's starting text even if the user never types.
        RxTextView.textChanges(mEtContent)
                .subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        int length = charSequence.length();
                        // Remaining characters out of 40; for example, 12 typed characters show
                        // 28.
                        mTvNum.setText(40 - length + "");
                        mContent = charSequence.toString();
                    }
                });
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyDescription(mContent);
            }
        });
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("编辑个人简介");
        setSupportActionBar(mToolbar);
        // 显示返回键
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void modifyDescription(final String description) {
        DataAccessUtil.modifyDescription(description, new Subscriber<Boolean>() {
            @Override
            public void onStart() {
                // Runs before the request, so the indicator shows for its whole span; completion
                // and error both close it.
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
                // A false answer leaves the screen open, with the indicator already closed by
                // onCompleted.
                if (aBoolean) {
                    T.show("修改成功");
                    Bundle bundle = new Bundle();
                    // description is the value captured when submit was tapped, and it is what the
                    // caller receives.
                    bundle.putString("description", description);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    ModifyUserDescriptionActivity.this.setResult(Activity.RESULT_OK, intent);
                    ModifyUserDescriptionActivity.this.finish();
                }
            }
        });
    }

}
