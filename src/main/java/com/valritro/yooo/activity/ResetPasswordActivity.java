/*
 * Lets a user reset a forgotten password by phone number. Tapping the get-code view sends an SMS
 * request, and the start of that request's subscription also starts the view's countdown. Tapping
 * the confirm button, which is throttled, reads all four inputs and checks them in
 * isRegisterInputRight before calling DataAccessUtil.resetPassword. Both requests report back
 * through rx Subscribers that show toast messages, and a successful reset closes the activity. The
 * mPhone, mVerifyCode, mPassword and mConfirmPassword fields are overwritten from the inputs on
 * each tap rather than kept in step as the user types.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.customViews.CountDownTextView;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.VerifyUtils;

import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.functions.Action1;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    Toolbar mToolbar;
    TextView mTvTitle;
    EditText mEtPhone;
    EditText mEtVerifyCode;
    CountDownTextView mTvGetVerifyCode;
    EditText mEtPassword;
    EditText mEtConfirmPassword;
    Button mBtnConfirmModify;

    /**
     * These hold the trimmed input values read on the most recent tap; the get-code tap updates
     * only mPhone.
     */
    private String mPhone;
    private String mVerifyCode;
    private String mPassword;
    private String mConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // initViews must run before initTitleBar, because initTitleBar uses mTvTitle and mToolbar,
        // which initViews looks up.
        initViews();
        initTitleBar();
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText(R.string.retrieve_password);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mTvGetVerifyCode = (CountDownTextView) findViewById(R.id.tv_get_verify_code);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mEtConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        mBtnConfirmModify = (Button) findViewById(R.id.btn_confirm_modify);

        // throttleFirst passes the first tap and drops any more taps for the next 3 seconds. For
        // example, taps at 0 s, 1 s and 3.5 s produce two submissions, so a quick double tap sends
        // only one reset request.
        RxView.clicks(mBtnConfirmModify)
                .throttleFirst(3, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // 确认密码时，判断两次输入的密码是否一致
                        mPhone = mEtPhone.getText().toString().trim();
                        mPassword = mEtPassword.getText().toString().trim();
                        mVerifyCode = mEtVerifyCode.getText().toString().trim();
                        mConfirmPassword = mEtConfirmPassword.getText().toString().trim();
                        boolean right = isRegisterInputRight(mPhone, mVerifyCode, mPassword, mConfirmPassword);
                        if (right) {
                            // 修改密码
                            resetPassword(mPhone, mPassword, mVerifyCode);
                        }
                    }
                });

        mTvGetVerifyCode.setOnClickListener(this);
    }

    /**
     * 判断注册是输入是否正确
     *
     * @param phone
     * @param verifyCode
     * @param password
     * @param confirmPassword
     */
    public boolean isRegisterInputRight(String phone, String verifyCode, String password, String confirmPassword) {
        // The checks run in order and stop at the first failure: the phone format, then a
        // non-empty code, then VerifyUtils.isPasswordRight, then whether the two passwords are
        // equal. Only the phone, code and mismatch failures show a toast from this method; a
        // password rejected by isPasswordRight just leaves right false. For example, a valid phone
        // with an empty code and mismatched passwords shows only the code message.
        boolean right = false;
        if (!VerifyUtils.isPhone(phone)){
            T.show("请输入正确的手机号");
        }else if(TextUtils.isEmpty(verifyCode)){
            T.show("请输入验证码");
        }else if (VerifyUtils.isPasswordRight(password)){
            if(!TextUtils.equals(password, confirmPassword)){
                T.show("两次密码输入不一致");
            }else{
                right =true;
            }
        }
        return right;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_get_verify_code:
                // The phone is read again on each tap, so the SMS goes to whatever number is typed
                // at that moment.
                mPhone = mEtPhone.getText().toString().trim();
                // 发送验证码，请求开始时进行倒计时
                resetPasswordSMS(mPhone);
                break;
        }
    }

    /**
     * 进行倒计时
     */
    public void executeCountDown(){
        // This is called from the SMS subscriber's onStart, so each request that is sent restarts
        // the countdown on the get-code view.
        mTvGetVerifyCode.start(60 * 1000, 1000);
    }


    /**
     * 重置密码
     * @param phone 手机号
     * @param password 新密码
     * @param smsCode 验证码
     */
    private void resetPassword(String phone, String password, String smsCode){
        // Only a true onNext counts as success: it shows a toast and closes the screen. A false
        // result does nothing, and an error is logged and its message shown, leaving the form as
        // typed for another try.
        DataAccessUtil.resetPassword(phone, password, smsCode, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                L.d(e.getMessage());
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean){
                    T.show("修改成功");
                    finish();
                }
            }
        });
    }

    /**
     * 获取重置密码验证码
     * @param phone
     */
    private void resetPasswordSMS(String phone){
        // An empty phone shows a prompt and sends no request, so no countdown starts.
        if (TextUtils.isEmpty(phone)){
            T.show("请输入手机号");
        }else{
            DataAccessUtil.retrievePasswordSMS(phone, new Subscriber<Boolean>() {
                // onStart runs when the subscription begins, before any response arrives, so the
                // countdown keeps running even if the request later fails.
                @Override
                public void onStart() {
                    executeCountDown();
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    T.show(e.getMessage());
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean){
                        T.show("短信发送成功");
                    }
                }
            });
        }
    }
}
