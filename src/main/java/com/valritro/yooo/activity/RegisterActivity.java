/*
 * Registers an account from a phone number, an SMS code and a password typed twice. Tapping the
 * code link checks the phone, starts a 60-second countdown and requests an SMS. The register
 * button checks every field and calls DataAccessUtil.register, then stores the returned user id
 * and hands the registration state to goNext. goNext is static and package-visible; it opens the
 * matching next screen and finishes the Activity it is given.
 */
package com.valritro.yooo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.customViews.CountDownTextView;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.UserUtil;
import com.valritro.yooo.utils.VerifyUtils;

import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.functions.Action1;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    EditText mEtPhone;
    EditText mEtVerifyCode;
    CountDownTextView mTvGetVerifyCode;
    EditText mEtPassword;
    EditText mEtConfirmPassword;
    Button mBtnRegister;
    TextView mTvItems;
    TextView mTvLogin;
    /**
     * Last values read from the inputs; they are refreshed on each click rather than kept in step
     * with typing.
     */
    private String mPhone;
    private String mVerifyCode;
    private String mPassword;
    private String mConfirmPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    @Override
    public void initViews() {
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mTvGetVerifyCode = (CountDownTextView) findViewById(R.id.tv_get_verify_code);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mEtConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        mBtnRegister = (Button) findViewById(R.id.btn_register);
        mTvItems = (TextView) findViewById(R.id.tv_items);
        mTvLogin = (TextView) findViewById(R.id.tv_login);
        // throttleFirst handles the first tap in any 3-second window and drops the rest, so quick
        // repeated taps do not send several registration requests.
        RxView.clicks(mBtnRegister).throttleFirst(3, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mPhone = mEtPhone.getText().toString().trim();
                mPassword = mEtPassword.getText().toString().trim();
                mVerifyCode = mEtVerifyCode.getText().toString().trim();
                mConfirmPassword = mEtConfirmPassword.getText().toString().trim();
                boolean inputRight = isRegisterInputRight(mPhone, mVerifyCode, mPassword, mConfirmPassword);
                if(inputRight){
                    register(mPhone,mPassword,mVerifyCode);
                }
            }
        });
        mTvGetVerifyCode.setOnClickListener(this);
        mTvItems.setOnClickListener(this);
        mTvLogin.setOnClickListener(this);
    }

    /**
     * Checks the phone, then the code, then the password, stopping at the first failure with one
     * toast. When VerifyUtils.isPasswordRight returns false, this method shows nothing itself and
     * returns false. Only a valid phone, a non-empty code, an accepted password and a matching
     * confirmation return true.
     */
    public boolean isRegisterInputRight(String phone,String verifyCode,String password,String confirmPassword){
        if(!VerifyUtils.isPhone(phone)){
            T.show("请输入正确的手机号");
        }else if(TextUtils.isEmpty(verifyCode)){
            T.show("请输入验证码");
        }else if(VerifyUtils.isPasswordRight(password)){
            if(!TextUtils.equals(password,confirmPassword)){
                T.show("两次密码输入不一致");
            }else{
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_verify_code:
                // Reads the phone here because the user may tap this link before ever pressing
                // register.
                mPhone = mEtPhone.getText().toString().trim();
                registerSMS(mPhone);
                break;
            case R.id.tv_items:
                // WebActivity receives a title and a bundled asset page under the keys web_title
                // and web_url.
                Bundle bundle = new Bundle();
                bundle.putString("web_title", "条款和隐私");
                bundle.putString("web_url", "file:///android_asset/service.html");
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtras(bundle);
                this.startActivity(intent);
                break;
            case R.id.tv_login:
                // Finishing here replaces the register screen with login instead of stacking the
                // two.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
    }


    public void executeCountDown() {
        // Runs for 60 000 ms in 1 000 ms ticks. It is called from onStart, so the countdown begins
        // when the request is subscribed and keeps running even if sending fails.
        mTvGetVerifyCode.start(60 * 1000, 1000);
    }

    private void register(String phone,String password,String smsCode){
        DataAccessUtil.register(phone, password, smsCode, new Subscriber<User>() {
            @Override
            public void onStart() {
                showLoading("正在注册...");
            }

            @Override
            public void onCompleted() {
                dismissLoading();
            }

            @Override
            public void onError(Throwable e) {
                L.d(e.getMessage());
                e.printStackTrace();
                dismissLoading();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(User user) {
                if(user!= null){
                    // The id is stored before goNext finishes this screen.
                    UserUtil.setUserId(user.getUserId());
                    String state = user.getRegisterState();
                    goNext(RegisterActivity.this, state);
                }
            }
        });
    }

    private void registerSMS(String phone) {
        // An invalid phone shows a toast and sends no request, so the countdown does not start.
        if(!VerifyUtils.isPhone(phone)){
            T.show("请输入正确的手机号");
        }else{
            DataAccessUtil.registerSMS(phone, new Subscriber<Boolean>() {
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
                    if (aBoolean) {
                        T.show("短信发送成功");
                    }
                }
            });
        }

    }

    /**
     * Maps a registration state to the next screen, then finishes the given activity. An unknown
     * non-empty state opens nothing but still finishes the activity. A null or empty state does
     * neither, leaving the user on the current screen.
     */
    static void goNext(Activity activity, String status){
        if(!TextUtils.isEmpty(status)){
            switch (status) {
                case "TO_CTEATE_ROLE":
                    activity.startActivity(new Intent(activity, CreateRoleActivity.class));
                    break;
                case "COMPLETE":
                    activity.startActivity(new Intent(activity, HomeActivity.class));
                    break;
                case "TO_SET_MOE":
                    activity.startActivity(new Intent(activity, CreateMoeActivity.class));
                    break;
                case "TO_SET_NATURE":
                    activity.startActivity(new Intent(activity, CreatePropertiesActivity.class));
                    break;
            }
            activity.finish();
        }

    }

}
