/*
 * Changes the password: on submit the three fields are read and trimmed, then checked in order,
 * and only input that passes reaches the server. A loading indicator spans the request, and the
 * screen closes on a true answer without setting a result.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import rx.Subscriber;
import rx.functions.Action1;

public class ModifyPasswordActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    EditText mEtOldPassword;
    EditText mEtNewPassword;
    EditText mEtConfirmPassword;
    Button mBtnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtOldPassword = (EditText) findViewById(R.id.et_old_password);
        mEtNewPassword = (EditText) findViewById(R.id.et_new_password);
        mEtConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("修改密码");
        setSupportActionBar(mToolbar);
        // 显示返回键
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        // Each click that passes validation starts a new request.
        RxView.clicks(mBtnSubmit).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // Trimming means a field of only spaces counts as empty, and surrounding spaces
                // are never part of the sent password.
                String oldPwd = mEtOldPassword.getText().toString().trim();
                String newPwd = mEtNewPassword.getText().toString().trim();
                String confirmPwd = mEtConfirmPassword.getText().toString().trim();
                if (isInputRight(oldPwd, newPwd, confirmPwd)) {
                    modifyPassword(oldPwd, newPwd);
                }
            }
        });
    }

    public void modifyPassword(String oldPwd, String newPwd) {
        DataAccessUtil.modifyPassword(oldPwd, newPwd, new Subscriber<Boolean>() {
            @Override
            public void onStart() {
                // Shown before the request starts; both completion and error dismiss it.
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
                // A false answer closes the indicator in onCompleted and leaves the screen open
                // with no message.
                if (aBoolean) {
                    T.show("修改成功");
                    ModifyPasswordActivity.this.finish();
                }
            }
        });
    }

    /**
     * Stops at the first failing rule and reports only that one: old empty, then new empty, then
     * new and confirm differing. Example: old "a", new "b", confirm "c" fails the third rule and
     * returns false. An empty confirm is caught by the third rule, because it differs from a
     * non-empty new password.
     */
    public boolean isInputRight(String old, String newPwd, String confirmPwd) {
        boolean valid = false;
        if (TextUtils.isEmpty(old)) {
            T.show("原密码不能为空");
        } else if (TextUtils.isEmpty(newPwd)) {
            T.show("新密码不能为空");
        } else if (!TextUtils.equals(newPwd, confirmPwd)) {
            T.show("新密码与确认密码不一致");
        } else {
            valid = true;
        }
        return valid;
    }
}
