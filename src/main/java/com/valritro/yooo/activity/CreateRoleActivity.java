/*
 * Lets the user build a role from an avatar, a nickname and a gender, then moves on to
 * CreatePropertiesActivity once the server accepts it. onCreate registers with EventBus, binds the
 * views, sets up the back-arrow toolbar and wires throttled clicks in initData, in that order
 * because initData needs the bound views. Tapping the avatar opens a camera-or-gallery dialog, and
 * the image comes back through the onUploadImageResult override, which stores it and shows it
 * cropped to a circle. Submitting needs both a non-blank nickname and a stored image before
 * DataAccessUtil.createRole is called. A login event closes the screen, and onDestroy unregisters
 * from EventBus.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding.view.RxView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.dialog.SelectPhotoDialog;
import com.valritro.yooo.event.YoooEvent;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.functions.Action1;

public class CreateRoleActivity extends CropActivity{

    Toolbar mToolbar;
    TextView mTvTitle;
    ImageView mIvAvatar;
    EditText mEtNickName;
    RadioGroup mRgGender;
    RadioButton mRbMale;
    RadioButton mRbFemale;
    Button mBtnMyProperty;

    /**
     * Holds the last uploaded avatar; it stays null until onUploadImageResult runs, and the submit
     * click refuses to go on while it is null.
     */
    private ImageDetail mImageDetail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creat_role);
        // The isRegistered check avoids registering the same instance twice, which EventBus
        // rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this)){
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
        mIvAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mEtNickName = (EditText) findViewById(R.id.et_nick_name);
        mRgGender = (RadioGroup) findViewById(R.id.rg_gender);
        mRbMale = (RadioButton) findViewById(R.id.rb_male);
        mRbFemale = (RadioButton) findViewById(R.id.rb_female);
        mBtnMyProperty = (Button) findViewById(R.id.btn_my_property);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText(R.string.create_role);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Subscribe
    public void onReceivedEvent(YoooEvent event) {
        if(event.getEventFlag() == YoooEvent.FLAG_LOGIN) {
            this.finish();
        }
    }

    private void showSelectPhotoDialog() {
        SelectPhotoDialog selectPhotoDialog = SelectPhotoDialog.newInstance("","");
        selectPhotoDialog.setSelectListener(new SelectPhotoDialog.OnSelectListener() {
            @Override
            public void onCameraSelected(View view) {
                captureImageByCamera("headImage", 1);
            }

            @Override
            public void onPhotoSelected(View view) {
                pickFromGallery("headImage", 1);
            }
        });
        selectPhotoDialog.show(getFragmentManager(),"SelectPhotoDialog");
    }

    @Override
    void onUploadImageResult(ImageDetail imageDetail) {
        mImageDetail = imageDetail;
        // The query suffix is added only to the URL Glide loads; the stored ImageDetail keeps its
        // plain URL for createRole.
        String url = imageDetail.getUrl() + "?imageView2/2/w/200";
        Glide.with(this).load(url).bitmapTransform(new CropCircleTransformation(this)).into(mIvAvatar);
    }

    /**
     * Any state other than the male button being checked, including neither button checked, yields
     * the second value.
     */
    private String getGender() {
        return mRbMale.isChecked() ? "MALE" : "FEMAIL";
    }

    /**
     * Trims before testing, so a nickname of only spaces counts as empty and shows a prompt; the
     * avatar is checked by the caller, not here.
     */
    private boolean isInputRight() {
        boolean isRight = true;
        String nickName = mEtNickName.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            T.show("请输入昵称");
            isRight = false;
        }

        return isRight;
    }

    @Override
    public void initData() {
        // throttleFirst passes the first click and drops further clicks for two seconds, so a
        // double tap opens one dialog.
        RxView.clicks(mIvAvatar).throttleFirst(2, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                showSelectPhotoDialog();
            }
        });

        // The three-second throttle keeps repeated taps from sending several create requests; the
        // nickname is read and trimmed again because isInputRight does not return it.
        RxView.clicks(mBtnMyProperty).throttleFirst(3, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                if (isInputRight()) {

                    String nickName = mEtNickName.getText().toString().trim();
                    if (mImageDetail != null) {
                        createRole(mImageDetail, nickName, getGender());
                    } else {
                        T.show("请选择用户头像");
                    }
                }
            }
        });
    }

    /**
     * onStart shows the loading view and onCompleted or onError hides it; onNext with true opens
     * the properties screen and finishes this one, while false leaves the user on this screen.
     */
    private void createRole(ImageDetail imageDetail, String nickName, String gender) {
        DataAccessUtil.createRole(imageDetail, nickName, gender, new Subscriber<Boolean>() {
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
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    startActivity(new Intent(CreateRoleActivity.this, CreatePropertiesActivity.class));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }
}
