/*
 * Searches topics by keyword and shows the results a page at a time in a pull-to-refresh list. The
 * search box text is copied into mKeyWords as it changes; a refresh (the end of setup and the
 * right title tap both request one) copies it into mSearchKeyWords and asks DataAccessUtil for
 * page 1, while load-more asks for the next page of that same search. Each result goes through a
 * subscriber to updateRecyclerView, which builds the adapter and its click listeners once and then
 * replaces or appends the list. Taps open detail, comment, forward and report screens, and their
 * results return through onActivityResult, where mTvCurrentComment names the view to mark.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.adapter.TopicAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.KeyBoardUtils;
import com.valritro.yooo.utils.PopupUtil;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.TopicUtil;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

public class HeatSearchActivity extends BaseActivity {

    Toolbar mToolbar;
    EditText mEtSearchContent;
    TextView mTvRightTitle;
    XRecyclerView mXRecyclerView;
    private TopicAdapter mAdapter;
    private List<Topic> mTopics;
    /**
     * Current text of the search box, kept in step by the text-change subscription in initData; it
     * is read only when a refresh starts.
     */
    private String mKeyWords;
    /**
     * The keywords the last refresh searched for; load-more asks for the next page of that search.
     */
    private String mSearchKeyWords;
    /**
     * Last comment or forward view tapped, set just before those screens are launched so an OK
     * result can mark that same view.
     */
    private TextView mTvCurrentComment;
    /**
     * Request codes tell onActivityResult which screen answered; the comment screen uses
     * REQUEST_COMMENT below.
     */
    private static final int REQUEST_TOPIC_DETAIL = 1066;
    private static final int REQUEST_TOPIC_FORWARD = 1067;

    /**
     * Page size sent with every search; a page shorter than this turns load-more off in onNext.
     */
    private static int NUM_PER_PAGE = 10;
    /**
     * 1-based page of the latest request: refresh resets it to 1, load-more increments it before
     * asking, and a failed load-more decrements it back.
     */
    private int page = 1;
    private final int REQUEST_COMMENT = 0x378;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heat_search);

        // initViews must come first, because initTitleBar and initData use the views it finds, and
        // initData ends by starting the first refresh.
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for a comment or forward request marks the remembered view as selected. The
        // detail page answers OK only when it deleted the topic, so the search shown runs again.
        if(resultCode == RESULT_OK){
            if ((requestCode == REQUEST_COMMENT || requestCode == REQUEST_TOPIC_FORWARD) && mTvCurrentComment != null) {
                mTvCurrentComment.setSelected(true);
            }
            if (requestCode == REQUEST_TOPIC_DETAIL) {
                page = 1;
                // Reloads page 1 of the last search, not whatever the box holds now.
                loadSearchTopics(page + "", NUM_PER_PAGE + "", mSearchKeyWords, false);
            }
        }
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mEtSearchContent = (EditText) findViewById(R.id.et_search_content);
        mTvRightTitle = (TextView) findViewById(R.id.tv_right_title);
        mXRecyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
    }

    @Override
    public void initTitleBar() {
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mTvRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right title acts as the search button: it hides the keyboard and starts a
                // refresh, which picks up the current mKeyWords.
                KeyBoardUtils.closeKeyboard(mEtSearchContent, HeatSearchActivity.this);
                mXRecyclerView.setRefreshing(true);
            }
        });
    }

    @Override
    public void initData() {
        // RxTextView.textChanges emits the current text on subscribe and then each change, so
        // mKeyWords matches the box even before any typing.
        RxTextView.textChanges(mEtSearchContent).subscribe(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                mKeyWords = charSequence.toString();
            }
        });
        initXRecyclerView();
    }

    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // Load-more stays off until onNext sees a full page.
        mXRecyclerView.setLoadingMoreEnabled(false);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page = 1;
                // Freezing the keywords here keeps load-more on the same search even if the box is
                // edited afterwards.
                mSearchKeyWords = mKeyWords;
                loadSearchTopics(page + "", NUM_PER_PAGE + "", mSearchKeyWords, false);
            }

            @Override
            public void onLoadMore() {
                page++;
                loadSearchTopics(page + "", NUM_PER_PAGE + "", mSearchKeyWords, true);
            }
        });
        // Starts the first search; with an empty box loadSearchTopics just ends the indicator
        // again.
        mXRecyclerView.setRefreshing(true);
    }

    /**
     * Page and size travel as strings; isLoadMore picks which indicator to end and whether results
     * append or replace.
     */
    public void loadSearchTopics(String page, String size, String keywords, final boolean isLoadMore) {
        // Null or empty keywords send no request, so the indicator that was started ends here.
        if (TextUtils.isEmpty(keywords)) {
            if (isLoadMore) {
                mXRecyclerView.loadMoreComplete();
            } else {
                mXRecyclerView.refreshComplete();
            }
            return;
        }
        // Each outcome ends the indicator that matches isLoadMore, so the list never stays stuck
        // in a loading state.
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
                if (isLoadMore) {
                    mXRecyclerView.loadMoreComplete();
                    // The failed page is asked for again by the next load-more.
                    HeatSearchActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                T.show(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onNext(List<Topic> topics) {
                // Holds only the latest page, not the whole list shown, so getTopicById searches
                // just that page.
                mTopics = topics;
                // With NUM_PER_PAGE 10, a page of 7 disables load-more; a page of exactly 10
                // enables it, and if nothing follows, the next empty page disables it. A null list
                // enables it.
                if (topics != null && topics.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                updateRecyclerView(topics, isLoadMore);
            }
        };

        DataAccessUtil.searchTopics(page, size, keywords, subscriber);
    }

    private void updateRecyclerView(List<Topic> topics, boolean isLoadMore) {
        // The adapter and all its listeners are made on the first result only; later results reuse
        // them.
        if (mAdapter == null) {
            mAdapter = new TopicAdapter(HeatSearchActivity.this, topics);
            mXRecyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Item views carry their Topic as the plain tag.
                    Topic topic = (Topic) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(HeatSearchActivity.this, TopicDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
                }
            });
            mAdapter.setAgreeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // View tags: Constant.KEY_TOPIC_ID_INT holds the topic id string,
                    // Constant.KEY_TOPIC_INT holds the Topic itself.
                    String id = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
                    final TextView tv = (TextView) v;
                    // The view's selected state is the current agree state, so the request asks
                    // for the opposite.
                    final boolean isAgree = tv.isSelected();
                    agree(id, !isAgree, tv);
                }
            });
            mAdapter.setCommentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
                    // Remembered so an OK result from the comment screen selects this view.
                    mTvCurrentComment = (TextView) v;
                    Intent intent = new Intent(HeatSearchActivity.this, PublishCommentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("topic_id", id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });
            mAdapter.setForwardClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Topic topic = (Topic) v.getTag(Constant.KEY_TOPIC_INT);
                    mTvCurrentComment = (TextView) v;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    // An already forwarded topic opens its detail page instead of the forward
                    // screen, so that result takes the reload path in onActivityResult.
                    if (topic.isForwarded()) {
                        Intent intent = new Intent(HeatSearchActivity.this, TopicDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
                    } else {
                        Intent intent = new Intent(HeatSearchActivity.this, ForwardActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_TOPIC_FORWARD);
                    }
                }
            });
            mAdapter.setDownArrowClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The down arrow offers follow or report for this topic id.
                    String id = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
                    showSelectDialog(id);
                }
            });
        }
        if (isLoadMore) {
            // Load-more appends to the adapter's own list (a null page adds nothing); a refresh
            // replaces it.
            if (topics != null) {
                mAdapter.getTopics().addAll(topics);
            }
        } else {
            mAdapter.setTopics(topics);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the wanted agree state; the view changes only after the server answers true, so a
     * failure leaves it as it was.
     */
    public void agree(String topicId, final boolean isSelected, final TextView tv) {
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
                    // The shown count is parsed by TopicUtil.parseCount and moved by one: "12"
                    // becomes "13" when now selected, "11" when not.
                    String s = tv.getText().toString().trim();
                    int num;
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
     * Linear search of the latest page by id; TextUtils.equals also matches two nulls, and null is
     * returned when the page is empty or has no match.
     */
    private Topic getTopicById(String id) {
        if (mTopics == null || mTopics.size() <= 0) {
            return null;
        }
        for (int i = 0; i < mTopics.size(); i++) {
            if (TextUtils.equals(id, mTopics.get(i).getId())) {
                return mTopics.get(i);
            }
        }
        return null;
    }

    private void showSelectDialog(final String topicId) {
        // The first listener follows the topic; the second opens the report screen with the topic
        // id.
        PopupUtil.showSelectPopup(this, "关注", "举报", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attention(topicId);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HeatSearchActivity.this, ReportTopicActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("topic_id", topicId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    public void attention(String topicId) {
        DataAccessUtil.attentionTopic(topicId, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                // Ends any running refresh indicator on completion and on error alike.
                mXRecyclerView.refreshComplete();
            }

            @Override
            public void onError(Throwable e) {
                mXRecyclerView.refreshComplete();
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // The success message shows only when the server answers true; false shows
                // nothing.
                if (aBoolean) {
                    T.show("关注成功");
                }
            }
        });
    }
}
