/*
 * Shows the profile of the User passed in under the "user" extra and lets each of its three rows
 * be edited. Nickname and description open separate editor activities for a result, and only the
 * shown text is updated when they return OK. The avatar row opens a photo dialog whose capture or
 * pick flow runs in the CropActivity base, which reports back through onUploadImageResult. That
 * result is then sent to the server by updateAvatar, which marks this activity RESULT_OK on
 * success. onCreate must call initViews before initTitleBar and initData, since both use the view
 * fields it fills.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.dialog.SelectPhotoDialog;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import rx.Subscriber;

public class ModifyUserInfoActivity extends CropActivity implements View.OnClickListener {

    /**
     * The two request codes let onActivityResult tell which editor returned, since both editors
     * are started from onClick with the same extras.
     */
    private static final int REQUEST_MODIFY_NICK_NAME = 123;
    private static final int REQUEST_MODIFY_DESCRIPTION = 124;
    Toolbar mToolbar;
    TextView mTvTitle;
    LinearLayout mLlAvatar;
    CircleImageView mIvAvatar;
    LinearLayout mLlNickName;
    TextView mTvNickName;
    LinearLayout mLlDescription;
    TextView mTvDescription;
    private User mUser;
    /**
     * Keeps the last accepted upload; it stays null until onUploadImageResult receives an image
     * with flag 3.
     */
    private ImageDetail mImageDetail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        // A caller must put a User under "user"; initData reads mUser without a null check.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUser = bundle.getParcelable("user");
        }
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mLlAvatar = (LinearLayout) findViewById(R.id.ll_avatar);
        mIvAvatar = (CircleImageView) findViewById(R.id.iv_avatar);
        mLlNickName = (LinearLayout) findViewById(R.id.ll_nick_name);
        mTvNickName = (TextView) findViewById(R.id.tv_nick_name);
        mLlDescription = (LinearLayout) findViewById(R.id.ll_description);
        mTvDescription = (TextView) findViewById(R.id.tv_description);
    }

    @Override
    public void initData() {
        ImageDetail imageDetail = mUser.getAvatar();
        // With no avatar the CircleImageView keeps whatever image the layout gives it.
        if (imageDetail != null) {
            Glide.with(this).load(imageDetail.getUrl()).into(mIvAvatar);
        }
        mTvNickName.setText(mUser.getNickname());
        mTvDescription.setText(mUser.getDescription());

        mLlAvatar.setOnClickListener(this);
        mLlNickName.setOnClickListener(this);
        mLlDescription.setOnClickListener(this);

    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("编辑个人资料");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled editors are ignored, and a missing key shows an empty string rather than the
        // old value; mUser itself is not changed here.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MODIFY_NICK_NAME && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    mTvNickName.setText(bundle.getString("nick_name", ""));
                }
            } else if (requestCode == REQUEST_MODIFY_DESCRIPTION && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    mTvDescription.setText(bundle.getString("description", ""));
                }
            }
        }
    }

    public void showSelectPhotoDialog() {
        SelectPhotoDialog dialog = SelectPhotoDialog.newInstance("", "");
        dialog.setSelectListener(new SelectPhotoDialog.OnSelectListener() {
            @Override
            public void onCameraSelected(View view) {
                // The 3 passed to both base-class calls is the value onUploadImageResult looks for
                // in getFlag(), so only images from this dialog replace the avatar.
                captureImageByCamera("headImage", 3);
            }

            @Override
            public void onPhotoSelected(View view) {
                pickFromGallery("headImage", 3);
            }
        });
        dialog.show(getFragmentManager(), "SelectPhotoDialog");
    }

    @Override
    void onUploadImageResult(ImageDetail imageDetail) {
        // A null result or one with another flag is dropped without touching the view or the
        // server.
        if (imageDetail != null && imageDetail.getFlag() == 3) {
            this.mImageDetail = imageDetail;
            updateAvatar(imageDetail);
            // The image is shown right away, before the server call in updateAvatar completes.
            Glide.with(this).load(imageDetail.getUrl()).bitmapTransform(new CropCircleTransformation(this)).into(mIvAvatar);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_avatar:
                showSelectPhotoDialog();
                break;
            case R.id.ll_nick_name:
                // Both editors get the same User parcel; only the target class and request code
                // differ.
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", mUser);
                Intent editNickNameInfoIntent = new Intent(this, ModifyNickNameActivity.class);
                editNickNameInfoIntent.putExtras(bundle);
                startActivityForResult(editNickNameInfoIntent, REQUEST_MODIFY_NICK_NAME);
                break;
            case R.id.ll_description:
                // Reuses the bundle variable declared in the previous case, which is in scope
                // across the whole switch.
                bundle = new Bundle();
                bundle.putParcelable("user", mUser);
                Intent modifyDescriptionIntent = new Intent(this, ModifyUserDescriptionActivity.class);
                modifyDescriptionIntent.putExtras(bundle);
                startActivityForResult(modifyDescriptionIntent, REQUEST_MODIFY_DESCRIPTION);
                break;
        }
    }

    private void updateAvatar(ImageDetail imageDetail) {
        // The loading indicator is dismissed on both completion and error, so neither path leaves
        // it on screen.
        DataAccessUtil.modifyAvatar(imageDetail, new Subscriber<Boolean>() {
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
                // Only a true reply sets RESULT_OK for whoever started this activity; false shows
                // nothing.
                if (aBoolean) {
                    setResult(RESULT_OK);
                    T.show("头像更新成功");
                }
            }
        });
    }
}
