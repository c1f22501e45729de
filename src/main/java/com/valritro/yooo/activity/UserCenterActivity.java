/*
 * Shows another user's profile. onCreate takes the User parcel from the intent extras, keeps its
 * id in mUserId and puts its nickname in the title. Every onResume then fetches the full profile,
 * and the callback in loadOtherUserInfo replaces mUser and fills the views through initUserInfo.
 * Clicks either toggle following through attentionUser, whose success triggers another profile
 * fetch, or open the follows, fans or topics screen with a slim User that carries only the
 * nickname and id. mUser therefore holds the latest fetched state, and its isFollowed value
 * decides which way the next follow click goes.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * 个人 2级
 */
public class UserCenterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts as the intent's User and is replaced by each fetched profile; onClick reads its
     * follow state and id from here.
     */
    private User mUser;
    /**
     * Id taken from the intent once. It is written back onto every fetched profile, so it stays
     * the id used for all requests.
     */
    private int mUserId;
    /** The profile loads, dropped at destroy so that a late answer reaches no destroyed screen. */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    Toolbar mToolbar;
    TextView mTvTitle;
    ImageView mIvCover;
    TextView mTvEdit;
    TextView mTvAttention;
    CircleImageView mIvAvatar;
    TextView mTvNickName;
    TextView mTvDescription;
    TextView mTvAttentionNum;
    TextView mTvFansNum;
    TextView mTvGuestNum;
    TextView mTvGuestDesc;
    LinearLayout mLlQuadratic;
    TextView mTvSecondQuadratic;
    ImageView mIvQuadraticArrow;
    LinearLayout mLlMoe;
    TextView mTvMoePoint;
    ImageView mIvMoeArrow;
    LinearLayout mLlFriends;
    LinearLayout mLlTopic;
    TextView mTvTopicLeft;
    TextView mTvTopic;
    LinearLayout mLlActivity;
    TextView mTvActivityLeft;
    TextView mTvActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        Bundle bundle = getIntent().getExtras();
        // If the extras lack a "user" entry, mUser stays null and mUserId stays 0.
        if (bundle.containsKey("user")) {
            mUser = bundle.getParcelable("user");
            mUserId = mUser.getUserId();
        }
        // The views must be found before initTitleBar writes the title into mTvTitle.
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initTitleBar() {
        // Only the intent's nickname is known at this point; initUserInfo replaces it with the
        // fetched one later.
        String title = mUser.getNickname();
        if (title != null) {
            mTvTitle.setText(title);
        }

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mIvCover = (ImageView) findViewById(R.id.iv_cover);
        mTvEdit = (TextView) findViewById(R.id.tv_edit);
        mTvAttention = (TextView) findViewById(R.id.tv_attention);
        mIvAvatar = (CircleImageView) findViewById(R.id.iv_avatar);
        mTvNickName = (TextView) findViewById(R.id.tv_nick_name);
        mTvDescription = (TextView) findViewById(R.id.tv_description);
        mTvAttentionNum = (TextView) findViewById(R.id.tv_attention_num);
        mTvFansNum = (TextView) findViewById(R.id.tv_fans_num);
        mTvGuestNum = (TextView) findViewById(R.id.tv_guest_num);
        mTvGuestDesc = (TextView) findViewById(R.id.tv_guest_desc);
        mLlQuadratic = (LinearLayout) findViewById(R.id.ll_quadratic);
        mTvSecondQuadratic = (TextView) findViewById(R.id.tv_second_quadratic);
        mIvQuadraticArrow = (ImageView) findViewById(R.id.iv_quadratic_arrow);
        mLlMoe = (LinearLayout) findViewById(R.id.ll_moe);
        mTvMoePoint = (TextView) findViewById(R.id.tv_moe_point);
        mIvMoeArrow = (ImageView) findViewById(R.id.iv_moe_arrow);
        mLlFriends = (LinearLayout) findViewById(R.id.ll_friends);
        mLlTopic = (LinearLayout) findViewById(R.id.ll_topic);
        mTvTopicLeft = (TextView) findViewById(R.id.tv_topic_left);
        mTvTopic = (TextView) findViewById(R.id.tv_topic);
        mLlActivity = (LinearLayout) findViewById(R.id.ll_activity);
        mTvActivityLeft = (TextView) findViewById(R.id.tv_activity_left);
        mTvActivity = (TextView) findViewById(R.id.tv_activity);

        // These five views share this activity as their listener, and onClick tells them apart by
        // view id.
        mLlTopic.setOnClickListener(this);
        mLlActivity.setOnClickListener(this);

        mTvAttention.setOnClickListener(this);
        mTvAttentionNum.setOnClickListener(this);
        mTvFansNum.setOnClickListener(this);
    }

    /**
     * Nothing is loaded here. The profile request runs from onResume instead, which also follows
     * onCreate.
     */
    @Override
    public void initData() {

    }

    @Override
    protected void onDestroy() {
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return to the foreground, so the profile and follow
        // state are fetched again each time, for example after coming back from the fans list.
        String userId = mUserId + "";
        loadOtherUserInfo(userId);
    }

    private void initUserInfo(User user) {
        // Called only from loadOtherUserInfo, after mUser has been set to user, so the reads of
        // mUser below see the same fetched profile.
        mTvTitle.setText(user.getNickname());

        ImageDetail avatar = user.getAvatar();
        // A missing avatar or cover skips the Glide load and leaves that view's current image in
        // place.
        if (avatar != null) {

            Glide.with(this)
                    .load(avatar.getUrl())
                    .into(mIvAvatar);
        }

        ImageDetail cover = user.getCover();
        if (cover != null) {
            Glide.with(this)
                    .load(cover.getUrl())
                    .into(mIvCover);
        }

        String description = mUser.getDescription();
        // A null or empty signature falls back to a fixed placeholder text.
        if (TextUtils.isEmpty(description)) {
            description = "这个人很懒，还没有设置个人签名";
        }

        mTvDescription.setText(description);

        //个人信息隐藏
        {
            // This screen always shows someone else's profile. Editing is hidden and the follow
            // button is shown, while the visitor, friends, activity and tag-arrow views are
            // hidden.
            mTvEdit.setVisibility(View.GONE);
            mTvAttention.setVisibility(View.VISIBLE);
            mTvGuestNum.setVisibility(View.GONE);//看过数
            mTvGuestDesc.setVisibility(View.GONE);//看过文本
            mLlFriends.setVisibility(View.GONE);//朋友数和看过数

            //隐藏
            mLlActivity.setVisibility(View.GONE);

            mIvQuadraticArrow.setVisibility(View.GONE);//二次元标签
            mIvMoeArrow.setVisibility(View.GONE);//萌点标签
        }

        // The label reflects the follow state just fetched, so the reload after a successful
        // toggle flips it.
        boolean isFollow = mUser.isFollowed();
        if (isFollow) {
            mTvAttention.setText("取消关注");
        } else {
            mTvAttention.setText("关注");
        }


        mTvNickName.setText(user.getNickname());
        // String concatenation turns the counts into text.
        mTvAttentionNum.setText(user.getFollows() + "");
        mTvFansNum.setText(user.getFans() + "");

        mTvTopicLeft.setText("话题");


        mTvActivityLeft.setText("活动");


        List<String> moePoints = user.getMoePoints();
        List<String> secondaryElementNatures = user.getSecondaryElementNatures();

        // Both tag lists are shown as comma-joined text; a null or empty list gives an empty
        // label.
        mTvSecondQuadratic.setText(listToStr(secondaryElementNatures));
        mTvMoePoint.setText(listToStr(moePoints));
    }

    /**
     * Puts ", " between items and nothing after the last: ["a", "b", "c"] becomes "a, b, c", ["a"]
     * becomes "a", and null or an empty list gives "".
     */
    private String listToStr(List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i != list.size() - 1) {
                    String tag = list.get(i) + ", ";
                    stringBuilder.append(tag);
                } else {
                    stringBuilder.append(list.get(i));
                }
            }
        }

        return stringBuilder.toString();
    }

    @Override
    public void onClick(View v) {
        // A reduced User with only nickname and id is built on each click and handed to whichever
        // screen is opened; the follow case does not use it.
        Bundle bundle = new Bundle();//创建Bundle对象
        User user = new User();
        user.setNickname(mUser.getNickname());
        user.setUserId(mUserId);
        bundle.putParcelable("user", user);
        switch (v.getId()) {
            case R.id.tv_attention:
                // Asks for the opposite of the current state: a followed user (isFollowed true)
                // sends false, which means unfollow.
                attentionUser(mUser.getUserId() + "", !mUser.isFollowed());
                break;
            case R.id.tv_attention_num:
                Intent followsIntent = new Intent(this, AttentionUsersActivity.class);
                followsIntent.putExtras(bundle);
                startActivity(followsIntent);

                break;
            case R.id.tv_fans_num:
                Intent fansUsersIntent = new Intent(this, FansUsersActivity.class);
                fansUsersIntent.putExtras(bundle);
                startActivity(fansUsersIntent);

                break;
            case R.id.ll_topic:
                Intent topicIntent = new Intent(this, OthersTopicsActivity.class);
                topicIntent.putExtras(bundle);
                startActivity(topicIntent);
                break;
        }
    }


    /**
     * @param userId
     * @param isAttention true 是关注，false是取消关注
     */
    private void attentionUser(String userId, final boolean isAttention) {
        DataAccessUtil.attentionUser(userId, isAttention, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {


            }

            @Override
            public void onError(Throwable e) {
                // Errors are logged and the message is shown as a toast; the button label is left
                // unchanged.
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // Only a true result counts as success. It shows a toast matching the requested
                // direction and reloads the profile, so mUser and the button label pick up the new
                // state. False shows nothing.
                if (aBoolean) {
                    if (isAttention) {
                        T.show("关注成功");
                    } else {
                        T.show("解除关注成功");
                    }
                    loadOtherUserInfo(mUser.getUserId() + "");
                }
            }
        });
    }

    private void loadOtherUserInfo(String userId) {
        // The loading indicator opens in onStart and closes in onCompleted or onError, so each
        // request pairs one show with one dismiss.
        mSubscriptions.add(DataAccessUtil.otherUserInfo(userId, new Subscriber<User>() {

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
            public void onNext(User bean) {
                if (bean != null) {
                    // The returned profile's id is overwritten with the intent's id before the
                    // profile replaces mUser. A null result leaves the previous mUser and views as
                    // they were.
                    bean.setUserId(mUserId);
                    mUser = bean;
                    initUserInfo(bean);
                }
            }
        }));
    }
}
