/*
 * Shows a user profile returned by DataAccessUtil.userProfile: the reply is kept in mUser and
 * fills the header texts, images and lists. Taps on the header, counters and rows open screens
 * that show or edit that profile, most of them receiving mUser in a bundle. The profile is fetched
 * again when the view is created, on every resume, whenever the fragment is marked visible to the
 * user, and when an edit screen returns RESULT_OK. Uploaded cover images come in through
 * onUploadImageResult, which shows the image and then saves it with changeCover.
 */
package com.valritro.yooo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.activity.AttentionUsersActivity;
import com.valritro.yooo.activity.FansUsersActivity;
import com.valritro.yooo.activity.FriendsActivity;
import com.valritro.yooo.activity.GuestUsersActivity;
import com.valritro.yooo.activity.HomeActivity;
import com.valritro.yooo.activity.ModifyElementActivity;
import com.valritro.yooo.activity.ModifyMoeActivity;
import com.valritro.yooo.activity.ModifyUserInfoActivity;
import com.valritro.yooo.activity.MyTopicsActivity;
import com.valritro.yooo.activity.SettingActivity;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.UserUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import rx.Subscriber;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request codes for the edit screens. onActivityResult treats all three the same way,
     * reloading the profile on RESULT_OK.
     */
    private static final int REQUEST_MODIFY_MOE = 444;
    private static final int REQUEST_MODIFY_ELEMENT = 333;
    private static final int REQUEST_MODIFY_AVATAR = 444;
    private String mParam1;
    private String mParam2;
    private View mContentView;
    TextView mTvSetting;
    ImageView mIvCover;
    TextView mTvEdit;
    TextView mTvAttention;
    CircleImageView mIvAvatar;
    TextView mTvNickName;
    TextView mTvDescription;
    TextView mTvAttentionNum;
    TextView mTvFansNum;
    TextView mTvGuestNum;
    LinearLayout mLlQuadratic;
    TextView mTvSecondQuadratic;
    LinearLayout mLlMoe;
    TextView mTvMoePoint;
    LinearLayout mLlFriends;
    LinearLayout mLlTopic;
    LinearLayout mLlActivity;
    TextView mTvTopic;
    TextView mTvActivity;
    /**
     * Last profile received. It stays null until the first successful load, which limits what
     * onClick opens, and it is the object handed to the edit and list screens.
     */
    private User mUser;

    public MineFragment() {
    }

    /**
     * Both strings go into the argument bundle, so onCreate can read them back after the system
     * recreates the fragment.
     */
    public static MineFragment newInstance(String param1, String param2) {
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.fragment_mine, container, false);
        // Views must be found and their listeners set before loadUserInfo can fill them.
        initViews();
        initData();
        return mContentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned Intent is not read: a successful edit simply triggers a fresh fetch of the
        // whole profile.
        if(resultCode == Activity.RESULT_OK && (requestCode == REQUEST_MODIFY_ELEMENT
                                                 || requestCode == REQUEST_MODIFY_MOE
                                                 || requestCode == REQUEST_MODIFY_AVATAR)){
            loadUserInfo();
        }
    }

    @Override
    public void initViews() {
        mTvSetting = (TextView) mContentView.findViewById(R.id.tv_right_title);
        mIvCover = (ImageView) mContentView.findViewById(R.id.iv_cover);
        mTvEdit = (TextView) mContentView.findViewById(R.id.tv_edit);
        mTvAttention = (TextView) mContentView.findViewById(R.id.tv_attention);
        mIvAvatar = (CircleImageView) mContentView.findViewById(R.id.iv_avatar);
        mTvNickName = (TextView) mContentView.findViewById(R.id.tv_nick_name);
        mTvDescription = (TextView) mContentView.findViewById(R.id.tv_description);
        mTvAttentionNum = (TextView) mContentView.findViewById(R.id.tv_attention_num);
        mTvFansNum = (TextView) mContentView.findViewById(R.id.tv_fans_num);
        mTvGuestNum = (TextView) mContentView.findViewById(R.id.tv_guest_num);
        mLlQuadratic = (LinearLayout) mContentView.findViewById(R.id.ll_quadratic);
        mTvSecondQuadratic = (TextView) mContentView.findViewById(R.id.tv_second_quadratic);
        mLlMoe = (LinearLayout) mContentView.findViewById(R.id.ll_moe);
        mTvMoePoint = (TextView) mContentView.findViewById(R.id.tv_moe_point);
        mLlFriends = (LinearLayout) mContentView.findViewById(R.id.ll_friends);
        mLlTopic = (LinearLayout) mContentView.findViewById(R.id.ll_topic);
        mTvTopic = (TextView) mContentView.findViewById(R.id.tv_topic);
        mLlActivity = (LinearLayout) mContentView.findViewById(R.id.ll_activity);
        mTvActivity = (TextView) mContentView.findViewById(R.id.tv_activity);

        // Every clickable view shares this fragment as its listener, so onClick tells them apart
        // by view id.
        mTvSetting.setOnClickListener(this);
        mTvEdit.setOnClickListener(this);
        mIvAvatar.setOnClickListener(this);
        mLlQuadratic.setOnClickListener(this);
        mLlMoe.setOnClickListener(this);
        mLlFriends.setOnClickListener(this);
        mLlTopic.setOnClickListener(this);
        mLlActivity.setOnClickListener(this);
        mTvAttentionNum.setOnClickListener(this);
        mTvFansNum.setOnClickListener(this);
        mTvGuestNum.setOnClickListener(this);
        mIvCover.setOnClickListener(this);
    }

    @Override
    public void initData() {
        loadUserInfo();
    }

    /**
     * Each call starts its own request. Each reply carrying a user replaces mUser, and a null user
     * keeps the previous one.
     */
    public void loadUserInfo(){
        DataAccessUtil.userProfile(new Subscriber<User>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // On error mUser and the views keep their earlier content.
                T.show(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onNext(User user) {
                if(user != null){
                    // mUser is kept even when the view is gone, so a later tap still has a profile
                    // to pass on.
                    mUser = user;
                    // The views are filled only while this fragment has them.
                    if(getView() != null){
                        initUserInfo(user);
                    }
                }
            }
        });
    }

    /**
     * Glide.with(this) ties the image loads to this fragment's lifecycle. An image is loaded only
     * when the user has one, so a missing avatar or cover keeps whatever the view showed before.
     */
    private void initUserInfo(User user){
        ImageDetail avatar = user.getAvatar();
        if(avatar != null){
            Glide.with(this).load(avatar.getUrl()).into(mIvAvatar);
        }
        ImageDetail cover = user.getCover();
        if(cover != null){
            Glide.with(this).load(cover.getUrl()).into(mIvCover);
        }
        // Reads mUser, which onNext set to this same user just before the call. A null or empty
        // description is replaced by fixed placeholder text.
        String description = mUser.getDescription();
        if(TextUtils.isEmpty(description)){
            description = "这个人很懒，还没有设置个人签名";
        }
        mTvDescription.setText(description);
        mTvNickName.setText(user.getNickname());
        // Concatenating with "" hands setText a String, so a numeric count is never read as a
        // resource id.
        mTvAttentionNum.setText(user.getFollows()+ "");
        mTvFansNum.setText(user.getFans()+ "");
        mTvGuestNum.setText(user.getVisitors()+ "");
        List<String> moes = user.getMoePoints();
        List<String> elements = user.getSecondaryElementNatures();
        mTvSecondQuadratic.setText(listToStr(elements));
        mTvMoePoint.setText(listToStr(moes));
    }

    /**
     * Puts ", " between items and nothing after the last. For example, ["a", "b", "c"] gives "a,
     * b, c", ["a"] gives "a", and null or an empty list gives "".
     */
    private String listToStr(List<String> elements){
        StringBuilder sb = new StringBuilder();
        if(elements != null && elements.size() > 0) {
            for (int i = 0; i < elements.size(); i++) {
                if(i != elements.size() - 1){
                    sb.append(elements.get(i) + ", ");
                }else{
                    sb.append(elements.get(i));
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the first resume, right after onCreateView's initData, so opening the
        // fragment sends two profile requests.
        loadUserInfo();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView, which is why loadUserInfo's onNext checks getView
        // before touching any view.
        if(isVisibleToUser){
            loadUserInfo();
        }
    }

    /**
     * mUser is updated and passed on here, so until it is loaded only the screens that do without
     * it open. The user id is copied in from UserUtil on every tap.
     */
    @Override
    public void onClick(View v) {
        int userId = UserUtil.getUserId();
        // The four ids let through here belong to the cases below that never attach the bundle, so
        // a null mUser is never passed to another screen.
        if(mUser == null){
            if(v.getId() != R.id.tv_right_title && v.getId() != R.id.iv_cover
                    && v.getId() != R.id.ll_friends && v.getId() != R.id.ll_topic){
                return;
            }
        }else {
            mUser.setUserId(userId);
        }
        Bundle bundle = new Bundle();
        // Built for every tap but attached only in the cases that pass it on; it carries mUser as
        // a Parcelable under "user".
        bundle.putParcelable("user", mUser);
        switch (v.getId()) {
            case R.id.tv_right_title:
                Intent settingIntent = new Intent(mContext, SettingActivity.class);
                startActivity(settingIntent);
                break;
            case R.id.iv_cover:
                ((HomeActivity)getActivity()).showSelectPhotoDialog();
                break;
            case R.id.tv_edit:
                Intent editUserInfoIntent = new Intent(mContext, ModifyUserInfoActivity.class);
                editUserInfoIntent.putExtras(bundle);
                // The profile editor uses REQUEST_MODIFY_AVATAR, so a successful edit reloads the
                // profile.
                startActivityForResult(editUserInfoIntent, REQUEST_MODIFY_AVATAR);
                break;
            case R.id.ll_quadratic:
                // element_type is the only extra that tells this row's request apart from the moe
                // row below, which sends 2.
                bundle.putInt("element_type", 1);
                Intent modifyElementIntent = new Intent(mContext, ModifyElementActivity.class);
                modifyElementIntent.putExtras(bundle);
                startActivityForResult(modifyElementIntent, REQUEST_MODIFY_ELEMENT);
                break;
            case R.id.ll_moe:
                bundle.putInt("element_type", 2);
                Intent moeIntent = new Intent(mContext, ModifyMoeActivity.class);
                moeIntent.putExtras(bundle);
                startActivityForResult(moeIntent, REQUEST_MODIFY_MOE);
                break;
            case R.id.ll_friends:
                Intent friendsIntent = new Intent(mContext, FriendsActivity.class);
                startActivity(friendsIntent);
                break;
            case R.id.ll_topic:
                Intent myTopicIntent = new Intent(mContext, MyTopicsActivity.class);
                startActivity(myTopicIntent);
                break;
            case R.id.tv_attention_num:
                // Each of the three counters opens a user list and passes it the whole user
                // bundle.
                Intent attentionUserIntent = new Intent(mContext, AttentionUsersActivity.class);
                attentionUserIntent.putExtras(bundle);
                startActivity(attentionUserIntent);
                break;
            case R.id.tv_fans_num:
                Intent fansUsersIntent = new Intent(mContext, FansUsersActivity.class);
                fansUsersIntent.putExtras(bundle);
                startActivity(fansUsersIntent);
                break;
            case R.id.tv_guest_num:
                Intent guestUsersIntent = new Intent(mContext, GuestUsersActivity.class);
                guestUsersIntent.putExtras(bundle);
                startActivity(guestUsersIntent);
                break;
        }
    }

    /**
     * Uses an uploaded image as the cover only when its flag equals 110; any other flag, or a null
     * result, is ignored.
     */
    public void onUploadImageResult(ImageDetail result){
        if(result != null && result.getFlag() == 110){
            // Only the displayed copy gets the query string and the circle crop; changeCover
            // receives the unchanged ImageDetail.
            String url = result.getUrl() + "?imageView2/2/w/400";
            Glide.with(this).load(url).bitmapTransform(new CropCircleTransformation(mContext)).into(mIvCover);
            // The new picture is shown before the server answers. If changeCover fails, the view
            // keeps the picture and only the error is reported.
            changeCover(result);
        }
    }

    /**
     * A true reply shows a confirmation and a false reply shows nothing. An error is printed and
     * passed to L.d and T.show.
     */
    public void changeCover(ImageDetail cover){
        DataAccessUtil.modifyCover(cover, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                L.d(e.getMessage());
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean isSuccess) {
                if(isSuccess){
                    T.show("背景图更换成功");
                }
            }
        });
    }
}
