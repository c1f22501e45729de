/*
 * Forwards an existing topic with an optional message of the user's own. onCreate binds the views
 * and sets up the toolbar, whose right-hand "send" text triggers the forward, then reads the topic
 * from the "topic" extra before initData shows the topic's author avatar, name and text and starts
 * a live character counter. forward calls DataAccessUtil.forwardTopic with a loading view around
 * the request and, on success, returns RESULT_OK to the caller and closes.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import rx.Subscriber;
import rx.functions.Action1;

public class ForwardActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    TextView mTvRightTitle;
    EditText mEtContent;
    TextView mTvNum;
    ImageView mIvAvatar;
    TextView mTvNickName;
    TextView mTvContent;

    /**
     * Set in onCreate after initTitleBar; the send listener reads it only on click, so the
     * assignment is already in place by then.
     */
    private Topic mTopic = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        initViews();
        initTitleBar();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mTopic = (Topic) bundle.getSerializable("topic");
        }
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvRightTitle = (TextView) findViewById(R.id.tv_right_title);
        mEtContent = (EditText) findViewById(R.id.et_content);
        mTvNum = (TextView) findViewById(R.id.tv_num);
        mIvAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mTvNickName = (TextView) findViewById(R.id.tv_nick_name);
        mTvContent = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("转发话题");
        mTvRightTitle.setText("发送");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mTvRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the topic id with the trimmed message; an empty message is passed on as an
                // empty string.
                String topicId =mTopic.getId();
                String message = mEtContent.getText().toString().trim();
                forward(topicId,message);
            }
        });
    }

    @Override
    public void initData() {
        // textChanges also emits the current text on subscription, so the counter reads "0/140"
        // before any typing; each later edit shows the full length, for example 12 characters give
        // "12/140".
        RxTextView.textChanges(mEtContent).subscribe(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                int num = charSequence.length();
                mTvNum.setText(num + "/140");
            }
        });

        String avatarUrl = null;
        ImageDetail avatar = mTopic.getAuthorAvatar();
        if(avatar != null) {
            avatarUrl = avatar.getUrl();
        }
        // If the author has no avatar, null is joined as "null". The URL becomes
        // "null?imageView2/2/w/200" and Glide shows the error drawable.
        String url = avatarUrl + "?imageView2/2/w/200";
        Glide.with(this).load(url).error(R.drawable.error_dog).placeholder(R.drawable.error_dog).into(mIvAvatar);
        mTvNickName.setText(mTopic.getAuthorName());
        mTvContent.setText(mTopic.getContent());

    }

    public void forward(String topicId, String message) {
        DataAccessUtil.forwardTopic(topicId, message, new Subscriber<Boolean>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onCompleted() {
                dismissLoading();
            }

            // onCompleted does not follow an error, so the loading view is dismissed here as well.
            @Override
            public void onError(Throwable e) {
                dismissLoading();
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // Only a true result sets RESULT_OK and closes the screen; false keeps the typed
                // message on screen, and onCompleted hides the loading view.
                if(aBoolean){
                    T.show("转发成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
