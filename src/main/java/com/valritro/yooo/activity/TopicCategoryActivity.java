/*
 * Shows a paged, pull-to-refresh list of topics for one category taken from the launching intent,
 * and handles the actions on each row. Refresh and load-more both go through loadCategoryTopics,
 * which asks DataAccessUtil.newestTopics for a page and passes the result to updateRecyclerView.
 * The page counter is shared state: refresh resets it, load-more advances it, and a failed
 * load-more steps it back. The adapter and its row listeners are built once, on the first result,
 * and later results only replace or extend its list. Row actions cover opening details, liking,
 * commenting, forwarding and a follow-or-report popup.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.adapter.TopicAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.PopupUtil;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.TopicUtil;

import java.util.List;

import rx.Subscriber;

/**
 * 每个分类详细界面
 */
public class TopicCategoryActivity extends BaseActivity {
    Toolbar mToolbar;
    TextView mTvTitle;
    XRecyclerView mXRecyclerView;

    private TopicAdapter mAdapter;
    /**
     * Used both as the toolbar title and as the category filter for every page request.
     */
    private String mCategory = "cos";
    /**
     * Sent as the page size and also used to find the last page: a page shorter than this turns
     * load-more off.
     */
    private static int NUM_PER_PAGE = 10;
    private final int REQUEST_COMMENT = 822;
    /**
     * Set to the comment or forward view tapped last, before the next screen opens.
     */
    private TextView mTvCurrentComment;
    /**
     * Number of the last page requested, starting from 1.
     */
    private int page = 1;
    private static final int REQUEST_TOPIC_DETAIL = 222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_category);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString with a default returns "cos" when the key is missing as well as when there
            // are no extras.
            mCategory = bundle.getString("category", "cos");
        }
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail page answers OK only when it deleted the topic, so the list is reloaded.
        if (resultCode == RESULT_OK && requestCode == REQUEST_TOPIC_DETAIL) {
            mXRecyclerView.setRefreshing(true);
        }
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mXRecyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText(mCategory);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // setRefreshing(true) starts the first load through the listener set in initXRecyclerView,
        // so that call must come first.
        mXRecyclerView.setRefreshing(true);
    }

    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // Load-more starts enabled and is then turned off or on by the size of each page that
        // comes back.
        mXRecyclerView.setLoadingMoreEnabled(true);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh always starts again at page 1 and replaces the list rather than adding
                // to it.
                page = 1;
                loadCategoryTopics(String.valueOf(page), String.valueOf(NUM_PER_PAGE), false);
            }

            @Override
            public void onLoadMore() {
                // The counter moves before the request is sent, so the request carries the new
                // value, e.g. 3 after 2.
                page = page + 1;
                loadCategoryTopics(String.valueOf(page), String.valueOf(NUM_PER_PAGE), true);
            }
        });
    }

    /**
     * 加载最新动态
     *
     * @param page
     * @param pageSize
     */
    public void loadCategoryTopics(String page, String pageSize, final boolean isLoadMore) {
        DataAccessUtil.newestTopics(page, pageSize, mCategory, new Subscriber<List<Topic>>() {
            // Whichever progress indicator started the request, chosen by isLoadMore, is stopped
            // both on completion and on error.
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
                // Example: with page at 3, a failed load-more sets it back to 2, so the next
                // load-more asks for 3 again.
                if (isLoadMore) {
                    mXRecyclerView.loadMoreComplete();
                    // The failed page is asked for again by the next load-more.
                    TopicCategoryActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
            }

            // With NUM_PER_PAGE at 10, a page of 7 topics turns load-more off and a full page of
            // 10 keeps it on; a null list falls to the else branch and turns it on.
            @Override
            public void onNext(List<Topic> topics) {
                // 判断是否还能加载更多
                if (topics != null && topics.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                updateRecyclerView(topics, isLoadMore);
            }
        });
    }

    private void updateRecyclerView(List<Topic> topics, boolean isLoadMore) {
        // The adapter is created from the first result, and its listeners are set only here, once.
        if (mAdapter == null) {
            mAdapter = new TopicAdapter(this, topics);
            mXRecyclerView.setAdapter(mAdapter);
            // 点击条目的监听器，进入专题详细界面
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's plain tag carries the whole Topic, which is passed to the detail
                    // screen; REQUEST_TOPIC_DETAIL links that screen's result back to
                    // onActivityResult.
                    Topic topic = (Topic) view.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(TopicCategoryActivity.this, TopicDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
                }
            });
            // 点赞监听事件
            mAdapter.setAgreeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the topic id from the tag keyed by Constant.KEY_TOPIC_ID_INT. This key
                    // must match the one used wherever that tag is set.
                    String id = (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    TextView tv = (TextView) view;
                    // The request asks for the opposite of the view's current selected state, so
                    // each tap toggles the like.
                    boolean isAgree = tv.isSelected();
                    agree(id, !isAgree, tv);
                }
            });
            // 评论监听事件
            mAdapter.setCommentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the id under the same tag key as the like button and gives it to the
                    // comment screen under "topic_id".
                    String id = (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    mTvCurrentComment = (TextView) view;
                    Intent intent = new Intent(TopicCategoryActivity.this, PublishCommentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("topic_id", id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });
            // 转发监听事件
            mAdapter.setForwardClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwarding reads a whole Topic under a second tag key,
                    // Constant.KEY_TOPIC_INT, not the id key the other buttons use.
                    Topic topic = (Topic) view.getTag(Constant.KEY_TOPIC_INT);
                    mTvCurrentComment = (TextView) view;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(TopicCategoryActivity.this, ForwardActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            // 下三角监听事件，弹出关注或举报选择框
            mAdapter.setDownArrowClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id = (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    showSelectDialog(id);
                }
            });
        }

        // Load-more pages with at least one item are appended to the adapter's list; an empty or
        // null load-more page leaves it as it is. Refresh results replace the list.
        if (isLoadMore && topics != null && topics.size() > 0) {
            mAdapter.getTopics().addAll(topics);
        } else if (!isLoadMore) {
            mAdapter.setTopics(topics);
        }
        // notifyDataSetChanged runs for every result, including an empty load-more page that
        // changed nothing.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 点赞等
     *
     * @param topicId      动态id
     * @param isSelected   是否选中
     * @param tv 选中对应的TextView
     */
    public void agree(final String topicId, final boolean isSelected, final TextView tv) {
        // isSelected is the requested state, not the view's current one; it is sent to the server
        // and applied to the view only when onNext gets true.
        final Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            // An error shows its message; the view keeps its previous state and count.
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // On true, the view is selected or deselected and its count moves by one, e.g.
                // "12" becomes 13 when selected. A shown word such as "赞" counts as 0.
                if (aBoolean) {
                    tv.setSelected(isSelected);
                    int num;
                    String s = tv.getText().toString().trim();
                    // The view was just set to isSelected, so this branch follows the requested
                    // state: selecting adds one and deselecting subtracts one.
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

    /**
     * 根据id从集合中获取对应的对象
     *
     * @param topicList
     * @param id
     * @return
     */
    private Topic getTopicById(List<Topic> topicList, String id) {
        // Returns the first topic whose id equals the given one, or null when the list is null,
        // empty or has no match. A null id matches only a topic whose id is null, since
        // TextUtils.equals treats two nulls as equal.
        Topic topic = null;
        if (topicList != null && topicList.size() > 0) {
            for (int i = 0; i < topicList.size(); i++) {
                if (TextUtils.equals(id, topicList.get(i).getId())) {
                    topic = topicList.get(i);
                    break;
                }
            }
        }
        return topic;
    }


    private void showSelectDialog(final String topicId) {
        // The first listener, for the "关注" option, follows the topic; the second opens the report
        // screen with the id under "topic_id".
        PopupUtil.showSelectPopup(this, "关注", "举报", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attention(topicId);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 举报动态
                Intent intent = new Intent(TopicCategoryActivity.this, ReportTopicActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("topic_id", topicId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * 关注
     *
     * @param topicId
     */
    public void attention(String topicId) {
        // Only a true result shows the follow toast; false does nothing, and an error shows its
        // message.
        DataAccessUtil.attentionTopic(topicId, new Subscriber<Boolean>() {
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
                    T.show("关注成功");
                }
            }
        });
    }

}
