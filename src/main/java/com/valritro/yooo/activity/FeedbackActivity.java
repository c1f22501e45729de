/*
 * Sends the text the user typed as a feedback message through the feedback SDK and closes once the
 * SDK reports the reply as sent. The FeedbackAgent is created in onCreate before initData wires
 * the submit button, and push debug mode is switched off there.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.utils.T;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.message.PushAgent;

import java.util.List;

public class FeedbackActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    EditText mEtContent;
    Button mBtnSubmit;

    FeedbackAgent agent;
    private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
        initTitleBar();
        // The agent is read inside the click listener, so it only has to exist before the first
        // click, which creating it in onCreate ensures.
        agent = new FeedbackAgent(this);
        PushAgent.getInstance(this).setDebugMode(false);
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtContent = (EditText) findViewById(R.id.et_content);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("反馈");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is appended to the default conversation as a user reply and
                // then synced; the sync callback, not this click, decides when the screen closes.
                String content = mEtContent.getText().toString().trim();
                Conversation conversation = agent.getDefaultConversation();
                conversation.addUserReply(content);
                conversation.sync(new SyncListener() {
                    @Override
                    public void onReceiveDevReply(List<Reply> replies) {

                    }

                    @Override
                    public void onSendUserReply(List<Reply> replies) {
                        T.show("发送成功");
                        finish();
                    }
                });
                submit();
            }
        });
    }

    public void submit() {
    }

}
