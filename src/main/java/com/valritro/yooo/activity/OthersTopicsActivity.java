/*
 * Shows a paged list of one user's topics, with that user passed in as the parcelable "user"
 * extra, and lets the viewer like, comment on, forward, unfollow or delete each topic.
 * Pull-to-refresh and load-more both call loadTopics, which asks DataAccessUtil for one page and
 * hands the result to updateRecyclerView. The shared page field tracks which page the next request
 * asks for. The adapter is built when the first result arrives, and its listeners open the detail,
 * comment and forward screens for a result or send like, unfollow and delete requests. A
 * successful delete, or RESULT_OK from the detail or forward screen, restarts the refresh from
 * page 1.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.adapter.TopicAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.dialog.BottomSelectDialog;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.TopicUtil;

import java.util.List;

import rx.Subscriber;

public class OthersTopicsActivity extends BaseActivity {
    /**
     * Page size sent with every request, and also the threshold for paging: a page with fewer than
     * 10 topics is treated as the last one.
     */
    private static int NUM_PER_PAGE = 10;
    /**
     * These two request codes trigger a reload in onActivityResult when they return RESULT_OK;
     * REQUEST_COMMENT has no case there.
     */
    private static final int REQUEST_TOPIC_DETAIL = 1024;
    private static final int REQUEST_TOPIC_FORWARD = 1025;
    final private int REQUEST_COMMENT = 888;//发表评论
    /**
     * Page counter starting at 1, shared by the refresh and load-more callbacks: refresh resets it
     * to 1, load-more increments it before the request, and a failed load-more steps it back.
     */
    private int page = 1;//加载第几页数据

    Toolbar mToolbar;


    TextView mTvTitle;

    XRecyclerView mXRecyclerView;

    LinearLayout mEmptyView;

    /**
     * Owner of the listed topics: its id selects whose topics are loaded and its nickname goes
     * into the title.
     */
    private User mUser;

    private TopicAdapter mAdapter;
    /**
     * Set to the tapped view by the comment and forward click handlers.
     */
    private TextView mTvCurrentComment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_topics);
        Bundle extras = getIntent().getExtras();
        // Only a present, non-null "user" parcel lets setup continue; a null parcel returns before
        // any view is bound.
        if (extras != null && extras.containsKey("user")) {
            mUser = extras.getParcelable("user");
            if (mUser == null) return;
        }
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed forward, or a topic deleted on its detail page (the only OK the detail page
        // gives), reloads the list. Other results, such as comment, leave the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TOPIC_DETAIL:
                case REQUEST_TOPIC_FORWARD:
                    mXRecyclerView.setRefreshing(true);
                    break;
            }
        }
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mXRecyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        mEmptyView = (LinearLayout) findViewById(R.id.emptyView);
    }

    @Override
    public void initTitleBar() {
        // A nickname "Ann" gives the title "Ann的话题".
        mTvTitle.setText(mUser.getNickname() + "的话题");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public void initData() {
        initXRecyclerView();
        // Setting the refresh indicator fires onRefresh, which loads page 1; this is how the first
        // page is fetched.
        mXRecyclerView.setRefreshing(true);
    }

    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.setEmptyView(mEmptyView);
        mXRecyclerView.setRefreshProgressStyle(22);//设置刷新样式
        mXRecyclerView.setLoadingMoreProgressStyle(7);//设置加载更多
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);

        // Paging stays off until a full page arrives, so a short or empty first page never offers
        // load-more.
        mXRecyclerView.setLoadingMoreEnabled(false);//初始化禁止上拉加载功能
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadTopics(page + "", NUM_PER_PAGE + "", false);
            }

            @Override
            public void onLoadMore() {
                // After page 2 has loaded, this asks for page 3; page and size go to the server as
                // strings.
                page++;
                loadTopics(page + "", NUM_PER_PAGE + "", true);
            }
        });
    }

    /**
     * Fetches one page for mUser and routes the result: onNext decides whether more pages are
     * offered and updates the list, and onCompleted and onError each stop whichever indicator,
     * refresh or load-more, started this call.
     */
    public void loadTopics(String page, String num, final boolean isLoadMore) {
        Subscriber<List<Topic>> subscriber = new Subscriber<List<Topic>>() {
            @Override
            public void onCompleted() {
                if (isLoadMore) {
                    mXRecyclerView.loadMoreComplete();
                } else {
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                T.show(e.getMessage());
                if (isLoadMore) {
                    mXRecyclerView.loadMoreComplete();
                    // The failed page is asked for again by the next load-more.
                    OthersTopicsActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onNext(List<Topic> topics) {
                // With NUM_PER_PAGE at 10, 7 topics turn load-more off and 10 keep it on. A null
                // list also turns it on, because only a non-null short list disables it.
                if (topics != null && topics.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                updateRecyclerView(topics, isLoadMore);
            }
        };
        // The user id is sent as a string, next to the page and size strings.
        DataAccessUtil.othersTopics(page, num, mUser.getUserId() + "", subscriber);
    }

    /**
     * The adapter and its five listeners are created only once, on the first delivered page; later
     * calls only change its data and notify it.
     */
    private void updateRecyclerView(List<Topic> topics, final boolean isLoadMore) {
        if (mAdapter == null) {
            mAdapter = new TopicAdapter(this, topics);
            mXRecyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each item view carries its Topic as the plain tag, and the detail screen
                    // receives it under "topic".
                    Topic topic = (Topic) view.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(OthersTopicsActivity.this, TopicDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
                }
            });
            mAdapter.setAgreeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyed tag holds the topic id, and the view's selected state is the
                    // current like state, so the request asks for the opposite state.
                    String id = (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    TextView tv = (TextView) view;
                    boolean isAgree = tv.isSelected();
                    agree(id, !isAgree, tv);//切换点赞状态
                }
            });
            mAdapter.setCommentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id = (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    mTvCurrentComment = (TextView) view;
                    Intent intent = new Intent(OthersTopicsActivity.this, PublishCommentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("topic_id", id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });
            mAdapter.setForwardClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTvCurrentComment = (TextView) view;
                    Topic topic = (Topic) view.getTag(Constant.KEY_TOPIC_INT);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(OthersTopicsActivity.this, ForwardActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_TOPIC_FORWARD);
                }
            });
            mAdapter.setDownArrowClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String id = (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    showSelectDialog(id);
                }
            });
        }
        // Load-more appends to the adapter's existing list and skips a null or empty page; a
        // refresh replaces the whole list, even with null.
        if (isLoadMore) {//加载更多
            if (topics != null && topics.size() > 0) {
                mAdapter.getTopics().addAll(topics);
            }
        } else {
            mAdapter.setTopics(topics);
        }
        mAdapter.notifyDataSetChanged();
    }

    //点赞或取消点赞
    public void agree(final String topicId, final boolean isSelected, final TextView tv) {

        // The like view changes only after the server returns true; on false or on error both its
        // selected state and its count stay as they were.
        Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    tv.setSelected(isSelected);
                    String s = tv.getText().toString().trim();
                    int num;
                    // Because setSelected ran just above, this reads the requested state. Liking
                    // turns "12" into "13"; unliking turns it into "11". A shown word such as
                    // "赞" counts as 0.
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

    //获取话题
    private Topic getTopicById(List<Topic> topicList, String id) {
        // Linear search that returns the first topic whose id equals id, compared with
        // TextUtils.equals; a null or empty list, or no match, gives null.
        if (topicList != null && topicList.size() > 0) {
            for (int i = 0; i < topicList.size(); i++) {
                if (TextUtils.equals(id, topicList.get(i).getId())) {
                    return topicList.get(i);
                }
            }
        }
        return null;
    }

    //底部dialog
    private void showSelectDialog(final String topicId) {
        // The button order matters: the first label calls cancelAttentionTopic, the second calls
        // deleteTopic, and the third has an empty handler.
        BottomSelectDialog bottomSelectDialog = BottomSelectDialog.newInstance("取消关注", "删除", "取消");
        bottomSelectDialog.setOnItemClickListener(new BottomSelectDialog.OnItemClickListener() {
            @Override
            public void onFirstClickListener(View v) {
                cancelAttentionTopic(topicId);
            }

            @Override
            public void onSecondClickListener(View v) {
                deleteTopic(topicId);
            }

            @Override
            public void onThirdClickListener(View v) {

            }
        });
        bottomSelectDialog.show(getSupportFragmentManager(), null);
    }

    //取消关注话题
    public void cancelAttentionTopic(String topicId) {
        // A true result only shows a toast; unlike a delete, unfollowing does not reload the list.
        DataAccessUtil.cancelAttentionTopic(topicId, new Subscriber<Boolean>() {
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
                    T.show("已取消");
                }
            }
        });
    }

    //删除话题
    public void deleteTopic(String topicId) {
        DataAccessUtil.deleteTopic(topicId, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // The list is reloaded so the deleted topic leaves it.
                if (aBoolean) {
                    T.show("已删除");
                    mXRecyclerView.setRefreshing(true);
                }
            }
        });
    }
}
