/*
 * Signs a user in, either with phone and password through DataAccessUtil.login, or through a
 * ShareSDK platform. For the platform path, onComplete passes the account's user id and token to
 * loginByPlatform. initViews binds the fields and listeners before initTitleBar, which uses
 * mTvTitle and mToolbar. Both paths share one kind of subscriber, which shows the loading dialog,
 * stores the user id and moves on according to registerState.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.UserUtil;
import com.valritro.yooo.utils.VerifyUtils;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import rx.Subscriber;

/**
 * 登录界面: phone and password, or a platform account. The next screen follows the user's
 * registerState, as after registering.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    Toolbar mToolbar;
    TextView mTvTitle;
    EditText mEtPhone;
    EditText mEtPassword;
    Button mBtnLogin;
    TextView mTvRegister;
    TextView mTvForgetPassword;
    TextView mTvPlatformLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initTitleBar reads mTvTitle and mToolbar, which initViews looks up, so the order
        // matters.
        initViews();
        initTitleBar();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mTvRegister = (TextView) findViewById(R.id.tv_register);
        mTvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        mTvPlatformLogin = (TextView) findViewById(R.id.tv_platform_login);
        mBtnLogin.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
        mTvForgetPassword.setOnClickListener(this);
        mTvPlatformLogin.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("登录");
        setSupportActionBar(mToolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Both values are trimmed before they are checked and sent, so surrounding spaces
                // are neither validated nor submitted.
                String phone = mEtPhone.getText().toString().trim();
                String password = mEtPassword.getText().toString().trim();
                if (!VerifyUtils.isPhone(phone)) {
                    T.show("请输入正确的手机号");
                } else if (VerifyUtils.isPasswordRight(password)) {
                    DataAccessUtil.login(phone, password, newLoginSubscriber());
                }
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_forget_password:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.tv_platform_login:
                // showUser asks the platform for the signed-in account; its answer arrives in
                // onComplete, onError or onCancel of this class.
                Platform platform = ShareSDK.getPlatform(WechatFavorite.NAME);
                platform.setPlatformActionListener(this);
                platform.showUser(null);
                break;
        }
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Sends the user id and token the platform keeps in its db, together with the platform's
        // name.
        DataAccessUtil.loginByPlatform(platform.getDb().getUserId(), platform.getDb().getToken(), platform.getName(), newLoginSubscriber());
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        T.show(throwable.getMessage());
    }

    @Override
    public void onCancel(Platform platform, int i) {
        T.show("登录取消");
    }

    /**
     * A Subscriber serves one request only, so every login gets a new one.
     */
    private Subscriber<User> newLoginSubscriber() {
        return new Subscriber<User>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onCompleted() {
                // onCompleted comes after onNext, so the dialog stays up until the next screen has
                // been started.
                dismissLoading();
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(User user) {
                // A null user gives no state to go on, so the screen stays as it is.
                if (user != null) {
                    // Stored before goNext, so the next screen can read the signed-in user.
                    UserUtil.setUserId(user.getUserId());
                    RegisterActivity.goNext(LoginActivity.this, user.getRegisterState());
                }
            }
        };
    }
}
