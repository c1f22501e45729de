/*
 * Edits the user's nickname: the current name is read from the incoming User and shown for editing
 * with a count of remaining characters, and it is sent on submit. On a true answer the screen
 * returns RESULT_OK with the new name under nick_name and closes. A loading indicator covers the
 * request from its start until completion or error.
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
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import rx.Subscriber;
import rx.functions.Action1;

public class ModifyNickNameActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    EditText mEtNickName;
    TextView mTvNum;
    Button mBtnSubmit;

    /**
     * Latest text of the edit field, kept in step by the text-change subscription and sent on
     * submit.
     */
    private String mNickName;

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nick_name);
        initViews();
        initTitleBar();
        // The user extra is read before initData because initData fills the field from mUser.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUser = bundle.getParcelable("user");
        }
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtNickName = (EditText) findViewById(R.id.et_nick_name);
        mTvNum = (TextView) findViewById(R.id.tv_num);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initData() {
        mEtNickName.setText(mUser.getNickname());
        // textChanges emits the current text on subscribe, so mNickName and the counter start from
        // the prefilled nickname rather than from null.
        RxTextView.textChanges(mEtNickName)
                .subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        mNickName = charSequence.toString();
                        // Shows how many of 15 characters remain; for example, a 4-character name
                        // shows 11.
                        mTvNum.setText(15 - charSequence.length() + "");
                    }
                });
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyNickName(mNickName);
            }
        });
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("编辑昵称");
        setSupportActionBar(mToolbar);
        // 显示返回键
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void modifyNickName(final String nickName) {
        DataAccessUtil.modifyNickName(nickName, new Subscriber<Boolean>() {
            @Override
            public void onStart() {
                // onStart runs before the request is made, so the loading indicator is up for the
                // request's whole span.
                showLoading();
            }

            @Override
            public void onCompleted() {
                // On a false answer this is the only visible outcome: the indicator closes and the
                // screen stays open.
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
                if (aBoolean) {
                    T.show("修改成功");
                    Bundle bundle = new Bundle();
                    // nickName is the final parameter captured when submit was pressed, not the
                    // field's later text.
                    bundle.putString("nick_name", nickName);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    ModifyNickNameActivity.this.setResult(Activity.RESULT_OK, intent);
                    ModifyNickNameActivity.this.finish();
                }
            }
        });
    }

}
