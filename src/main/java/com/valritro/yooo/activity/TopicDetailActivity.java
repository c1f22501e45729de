/*
 * Shows one topic passed in through the "topic" intent extra, then fetches its latest copy from
 * the server and fills the header, images, counts and the two pager pages of comments and
 * forwards. onCreate binds the views and sets up the toolbar. initData then builds the fragments
 * and tabs before the first loadTopic, since updateTopicInfo relabels the tabs by index. mTopic is
 * shared state: every action reads its id, and each successful reload replaces it. Forward and
 * comment screens are started for a result, and a RESULT_OK reply triggers another reload; the
 * toolbar's right button opens a share panel whose extra buttons delete, report or follow the
 * topic.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.adapter.CommonPagerAdapter;
import com.valritro.yooo.adapter.ImageAdapter;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.fragment.TopicCommentFragment;
import com.valritro.yooo.fragment.TopicForwardFragment;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.DateFormatUtil;
import com.valritro.yooo.utils.HeatUtil;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.TopicUtil;
import com.valritro.yooo.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import rx.Subscriber;

/**
 * Acts as its own click listener for the bottom buttons and the toolbar's right button, and as the
 * share callback that toasts the outcome.
 */
public class TopicDetailActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    Toolbar mToolbar;
    TextView mTvTitle;
    TextView mTvRightTitle;
    LinearLayout mLlItem;
    ImageView mIvAvatar;
    TextView mTvNickName;
    TextView mTvDate;
    ImageView mIvDownArrow;
    TextView mTvIsOriginal;
    TextView mTvForwardMessage;
    LinearLayout mLlForward;
    TextView mTvContent;
    RecyclerView mRvImages;
    TextView mTvCategory;
    TextView mTvTags;
    View mDividerLine;
    LinearLayout mLlBottom;
    TextView mTvAgree;
    TextView mTvComment;
    TextView mTvForward;
    TabLayout mTabLayout;
    ViewPager mViewPager;

    /**
     * Request codes for the two screens started for a result; both lead to the same reload in
     * onActivityResult, so they only need to be told apart from other codes.
     */
    private static final int REQUEST_FORWARD = 222;
    private final int REQUEST_COMMENT = 8888;

    private Topic mTopic;
    private TopicForwardFragment mTopicForwardFragment;
    private TopicCommentFragment mTopicCommentFragment;
    private CommonPagerAdapter mPagerAdapter;
    /**
     * Link used when sharing; null until loadShareUrl receives a non-empty reply.
     */
    private String mShareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The caller must supply this extra, because every later step reads mTopic's id.
            mTopic = (Topic) extras.getSerializable("topic");
        }
        // Order matters: views must be bound before the title bar and data steps touch them.
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Any other request code, or a cancelled result, leaves the shown topic as it is.
            if (requestCode == REQUEST_COMMENT || requestCode == REQUEST_FORWARD) {
                loadTopic();
            }
        }
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvRightTitle = (TextView) findViewById(R.id.tv_right_title);
        mLlItem = (LinearLayout) findViewById(R.id.ll_item);
        mIvAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mTvNickName = (TextView) findViewById(R.id.tv_nick_name);
        mTvDate = (TextView) findViewById(R.id.tv_date);
        mIvDownArrow = (ImageView) findViewById(R.id.iv_down_arrow);
        mTvIsOriginal = (TextView) findViewById(R.id.tv_is_original);
        mTvForwardMessage = (TextView) findViewById(R.id.tv_forward_message);
        mLlForward = (LinearLayout) findViewById(R.id.ll_forward);
        mTvContent = (TextView) findViewById(R.id.tv_content);
        mRvImages = (RecyclerView) findViewById(R.id.rv_images);
        mTvCategory = (TextView) findViewById(R.id.tv_category);
        mTvTags = (TextView) findViewById(R.id.tv_tags);
        mDividerLine = findViewById(R.id.divider_line);
        mLlBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        mTvAgree = (TextView) findViewById(R.id.tv_agree);
        mTvComment = (TextView) findViewById(R.id.tv_comment);
        mTvForward = (TextView) findViewById(R.id.tv_forward);
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // the detail page uses its own bottom bar buttons
        mTvForward = (TextView) findViewById(R.id.tv_detail_forward);
        mTvComment = (TextView) findViewById(R.id.tv_detail_comment);
        mTvAgree = (TextView) findViewById(R.id.tv_detail_agree);

        // Hides the item layout's own bottom bar, divider and arrow, so only the detail buttons
        // wired below remain in use.
        mLlBottom.setVisibility(View.GONE);
        mDividerLine.setVisibility(View.GONE);
        mIvDownArrow.setVisibility(View.GONE);

        mTvForward.setOnClickListener(this);
        mTvComment.setOnClickListener(this);
        mTvAgree.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The pager adapter must exist before setupWithViewPager ties the tabs to it, and the tabs
        // must exist before loadTopic's reply relabels them by index.
        initCommentAndForward();
        initTabLayout();
        loadTopic();
        // The share link is fetched alongside the topic reload and independently of it.
        loadShareUrl(mTopic.getId());
    }

    public void initTabLayout() {
        mTabLayout.addTab(mTabLayout.newTab().setText("Tab 1"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Tab 2"));
        // The pager already has its adapter, so the tab layout follows its two pages; the
        // placeholder labels are replaced with counts once the topic loads.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * The selection and count change only after the server returns true. A shown word counts as
     * 0; "12" becomes "13" when selecting and "11" when clearing.
     */
    public void agree(final String topicId, final boolean isSelected, final TextView tv) {
        Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    tv.setSelected(isSelected);
                    String s = tv.getText().toString().trim();
                    int num;
                    // Reads back the selection just set, so this branch always follows isSelected.
                    if (tv.isSelected()) {
                        num = TopicUtil.parseCount(s) + 1;
                    } else {
                        num = TopicUtil.parseCount(s) - 1;
                    }
                    tv.setText(num + "");
                }
            }
        };
        DataAccessUtil.agree(topicId, isSelected, subscriber);
    }

    public void loadTopic() {
        // Runs at start and after a forward or comment comes back; a null reply keeps the old
        // topic and the current view.
        DataAccessUtil.queryTopic(mTopic.getId(), new Subscriber<Topic>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Topic topic) {
                if (topic != null) {
                    // Replacing mTopic makes later clicks and sharing use the fresh copy.
                    mTopic = topic;
                    updateTopicInfo(topic);
                    // Both pages are asked to refresh together with the header.
                    refreshCommentAndForward();
                }
            }
        });
    }

    /**
     * Fills every header view from topic. It runs on each successful reload, so each view is set
     * both ways, e.g. shown or hidden, selected or not, rather than only changed once.
     */
    private void updateTopicInfo(Topic topic) {
        ImageDetail authorAvatar = topic.getAuthorAvatar();
        String avatar = null;
        if (authorAvatar != null) {
            avatar = authorAvatar.getUrl();
        }
        avatar = avatar + "?imageView2/2/w/200";
        Glide.with(YoooApplication.getInstance())
                .load(avatar)
                .bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance()))
                .error(R.drawable.error_dog)
                .placeholder(R.drawable.error_dog)
                .into(mIvAvatar);
        mTvNickName.setText(topic.getAuthorName());
        initImageRecycler(mRvImages, topic);
        String time = DateFormatUtil.defaultTime2DateStr(topic.getPublishTime());
        mTvDate.setText(time);
        mTvIsOriginal.setVisibility(topic.isOriginal() ? View.VISIBLE : View.GONE);
        String categoryName = topic.getCategory();
        TopicUtil.setCategoryIcon(mTvCategory, categoryName);
        List<String> tags = topic.getTags();
        TopicUtil.setTags(mTvTags, tags);
        // Tab 0 carries the comment count and tab 1 the forward count, matching the fragment order
        // in initCommentAndForward.
        mTabLayout.getTabAt(0).setText("评论 " + topic.getComments());
        mTabLayout.getTabAt(1).setText("转发 " + topic.getForwardCount());
        mTvForward.setSelected(topic.isForwarded());
        mTvComment.setSelected(topic.isFocused());
        mTvAgree.setSelected(topic.isAgreed());
        mTvAgree.setText(topic.getAgrees() + "");

        String content = topic.getContent();
        // Visibility is decided from the topic's own text before the forward prefix is added, so a
        // forward with empty text keeps the content view hidden even though text is set below.
        if (TextUtils.isEmpty(content)) {
            mTvContent.setVisibility(View.GONE);
        } else {
            mTvContent.setVisibility(View.VISIBLE);
        }

        if (topic.isForward()) {
            String forwardMessage = topic.getForwardMessage();
            if (TextUtils.isEmpty(forwardMessage)) {
                // An empty forward message falls back to a fixed default label.
                forwardMessage = "转发话题";
                mTvForwardMessage.setText(forwardMessage);
            } else {
                mTvForwardMessage.setText(forwardMessage);
            }

            String originAuthorName = topic.getOriginalAuthor().getAuthorName();
            content = originAuthorName + ":" + content;
            SpannableString spannableString = new SpannableString(content);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#222222"));
            // The color span covers only the name, 0 to 3 in "Ann:hi".
            spannableString.setSpan(colorSpan, 0, originAuthorName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mTvContent.setText(spannableString);

            mTvForwardMessage.setVisibility(View.VISIBLE);
            // Forwarded topics get a tinted block behind the content, while plain ones reset to
            // white, since the same view is reused across reloads.
            mLlForward.setBackgroundResource(R.color.topic_forward_bg);
        } else {
            mTvContent.setText(content);
            mTvForwardMessage.setVisibility(View.GONE);
            mLlForward.setBackgroundResource(R.color.white);
        }
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText(R.string.topic_detail);
        mTvRightTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.more_selector), null, null, null);
        mTvRightTitle.setOnClickListener(this);
        // The toolbar must be installed first, or getSupportActionBar has no bar to return.
        setSupportActionBar(mToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Null checks mean a repeated call keeps the existing fragments and adapter rather than
     * building new ones. Comments become page 0 and forwards page 1.
     */
    public void initCommentAndForward() {
        if (mTopicCommentFragment == null) {
            mTopicCommentFragment = TopicCommentFragment.newInstance(mTopic.getId());
        }
        if (mTopicForwardFragment == null) {
            mTopicForwardFragment = TopicForwardFragment.newInstance(mTopic.getId());
        }
        if (mPagerAdapter == null) {
            ArrayList<Fragment> fragments = new ArrayList<>();
            fragments.add(mTopicCommentFragment);
            fragments.add(mTopicForwardFragment);
            mPagerAdapter = new CommonPagerAdapter(getSupportFragmentManager(), fragments);
            mViewPager.setAdapter(mPagerAdapter);
        }
    }

    /**
     * Null checks let this run even if the fragments were never created.
     */
    public void refreshCommentAndForward() {
        if (mTopicForwardFragment != null) {
            mTopicForwardFragment.refresh();
        }
        if (mTopicCommentFragment != null) {
            mTopicCommentFragment.refresh();
        }
    }

    /**
     * Column count is the image count capped at three: 1 image gives 1 column, 2 give 2, and 5
     * give 3 columns over two rows. A null or empty list hides the grid.
     */
    private void initImageRecycler(RecyclerView recyclerView, Topic topic) {
        ArrayList<Uri> imageUris = TopicUtil.getImageUris(topic);
        if (imageUris != null && imageUris.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            int size = imageUris.size();
            StaggeredGridLayoutManager layoutManager;
            if (size < 3) {
                layoutManager = new StaggeredGridLayoutManager(size, StaggeredGridLayoutManager.VERTICAL);
            } else {
                layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            }
            recyclerView.setLayoutManager(layoutManager);
            final ImageAdapter imageAdapter = new ImageAdapter(this, imageUris);
            recyclerView.setAdapter(imageAdapter);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Forward receives the whole serialized topic, while comment below receives only the
            // id.
            case R.id.tv_detail_forward:
                Bundle extras = new Bundle();
                extras.putSerializable("topic", mTopic);
                Intent forwardIntent = new Intent(this, ForwardActivity.class);
                forwardIntent.putExtras(extras);
                startActivityForResult(forwardIntent, REQUEST_FORWARD);
                break;
            case R.id.tv_detail_comment:
                Intent commentIntent = new Intent(this, PublishCommentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("topic_id", mTopic.getId());
                commentIntent.putExtras(bundle);
                startActivityForResult(commentIntent, REQUEST_COMMENT);
                break;
            case R.id.tv_detail_agree:
                // The like is handled by HeatUtil with the bottom text view, and no result or
                // reload follows here.
                HeatUtil.agree(mTopic.getId(), mTvAgree);
                break;
            case R.id.tv_right_title:
                showShare();
                break;
        }
    }

    /**
     * Errors are ignored and an empty reply keeps the previous value, so mShareUrl stays null
     * until a usable link arrives; showShare reads whatever is current when the button is pressed.
     */
    public void loadShareUrl(String topicId) {
        DataAccessUtil.getShareUrl(topicId, new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String s) {
                if (!TextUtils.isEmpty(s)) {
                    mShareUrl = s;
                }
            }
        });
    }

    private void showShare() {
        // The share library is initialised on every panel opening, before the panel is built.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.setDialogMode();
        oks.disableSSOWhenAuthorize();
        //去掉微信collection的按钮
        oks.addHiddenPlatform(WechatFavorite.NAME);
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(mTopic.getAuthorName() + "在YOOO上发表的话题");
        // titleUrl QQ和QQ空间跳转链接
        oks.setTitleUrl(mShareUrl);
        // text是分享文本，所有平台都需要这个字段
        oks.setText(mTopic.getContent());
        // 分享网络图片
        String imageUrl = null;
        // Picks the first topic image, else the author's avatar, else leaves the image null.
        List<ImageDetail> images = mTopic.getImages();
        if (images != null && images.size() > 0) {
            imageUrl = images.get(0).getUrl();
        } else if (mTopic.getAuthorAvatar() != null) {
            imageUrl = mTopic.getAuthorAvatar().getUrl();
        }
        oks.setImageUrl(imageUrl);
        oks.setUrl(mShareUrl);

        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("www.share-site.example");

        // The share outcome comes back through onComplete, onError and onCancel below.
        oks.setCallback(this);

        // A numeric id match decides the extra button: the author gets delete, and anyone else
        // gets report.
        int authorId = mTopic.getAuthorId();
        int userId = UserUtil.getUserId();
        if (authorId == userId) {
            // 自定义分享面板点击事件
            Bitmap deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.more_delete);
            oks.setCustomerLogo(deleteBitmap, "删除", new View.OnClickListener() {
                public void onClick(View v) {
                    deleteTopic(mTopic.getId());
                }
            });
        } else {
            // 自定义分享面板点击事件
            Bitmap reportBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.more_alert);
            oks.setCustomerLogo(reportBitmap, "举报", new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(TopicDetailActivity.this, ReportTopicActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("topic_id", mTopic.getId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // 自定义分享面板点击事件
        Bitmap focusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_normal);
        // Follow is offered to everyone, the author included.
        oks.setCustomerLogo(focusBitmap, "关注", new View.OnClickListener() {
            public void onClick(View v) {
                attention(mTopic.getId());
            }
        });

        oks.setSilent(false);
        oks.show(this);
    }


    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        T.show("分享成功");
    }

    /**
     * This onError takes a platform and is the share callback, not one of the Subscriber ones.
     */
    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        T.show(throwable.getMessage());
    }

    @Override
    public void onCancel(Platform platform, int i) {
        T.show("分享取消");
    }

    /**
     * Asks the server to follow the topic; it is reached only from the share panel's follow
     * button.
     */
    public void attention(String topicId) {
        DataAccessUtil.attentionTopic(topicId, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // A false reply shows nothing; an error shows its message.
                if (aBoolean) {
                    T.show("已关注");
                }
            }
        });
    }

    /**
     * Reached only from the author's delete button. A true reply returns RESULT_OK to whoever
     * started this screen for a result and closes it, while a false reply leaves the screen open
     * without a message.
     */
    public void deleteTopic(String topicId) {
        DataAccessUtil.deleteTopic(topicId, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Errors are printed, logged and toasted, and the screen stays open.
                e.printStackTrace();
                L.d(e.getMessage());
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    T.show("已删除");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
