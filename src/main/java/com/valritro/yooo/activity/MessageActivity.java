/*
 * Shows the user's notices in a paged, pull-to-refresh list and opens the related topic when one
 * is tapped. onCreate binds views and sets up the toolbar, then configures the list and requests
 * page 1. Refresh resets the shared page counter to 1 and replaces the adapter's list, while
 * load-more advances the counter and appends. Each response decides whether load-more stays
 * enabled, and a short page also posts a message-count event on the default EventBus.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.NoticeAdapter;
import com.valritro.yooo.bean.Notice;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.event.YoooEvent;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

public class MessageActivity extends BaseActivity {

    /**
     * Page size sent with every request, and also the full-page threshold: a reply with fewer
     * items than this ends paging.
     */
    private static int NUM_PER_PAGE = 10;
    private NoticeAdapter mAdapter;
    /**
     * Last page requested, shared by the refresh and load-more listeners and rolled back by a
     * failed load-more.
     */
    private int page = 1;

    Toolbar mToolbar;
    TextView mTvTitle;
    XRecyclerView mXRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mXRecyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("消息");
        setSupportActionBar(mToolbar);
        // 显示返回键
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // The first load counts as a refresh (isMore false), so its result replaces the list and
        // ends with refreshComplete.
        loadNotices("1", NUM_PER_PAGE + "", false);
    }

    private void initXRecyclerView() {
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        // 设置addItemDecoration
        mXRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .drawable(R.drawable.horizontal_divider_line)
                .size(1).build());
        // 设置refresh和loading样式
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // 设置监听器
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh always restarts from page 1, so the next load-more asks for page 2.
                page = 1;
                loadNotices(page + "", NUM_PER_PAGE + "", false);
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request and stepped back if the request fails,
                // so the next load-more asks for the same page again.
                page++;
                loadNotices(page + "", NUM_PER_PAGE + "", true);
            }
        });
    }

    /**
     * The parameter page shadows the field, which is why the error path writes
     * MessageActivity.this.page. isMore selects which progress indicator is stopped and whether
     * items are appended or replace the list.
     */
    public void loadNotices(String page, String size, final boolean isMore) {
        DataAccessUtil.userNotice(page, size, new Subscriber<List<Notice>>() {
            @Override
            public void onCompleted() {
                // Only the indicator that matches the request kind is stopped.
                if (isMore) {
                    mXRecyclerView.loadMoreComplete();
                } else {
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (isMore) {
                    mXRecyclerView.loadMoreComplete();
                    // The failed page is asked for again by the next load-more.
                    MessageActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<Notice> list) {
                // Example: with 10 per page, a reply of 10 keeps load-more on, while a reply of 7
                // or null turns it off because no further page is expected.
                if (list == null || list.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }

                // An empty or null reply leaves the adapter untouched.
                if (list != null && list.size() > 0) {
                    updateRecyclerView(list, isMore);
                }

                // 施加事件消息
                if (list == null || list.size() < NUM_PER_PAGE) {
                    YoooEvent event = new YoooEvent(YoooEvent.FLAG_MESSAGE_NUM);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * Creates the adapter and its click handler on the first non-empty reply and reuses them
     * afterwards. Load-more appends to the adapter's list in place, any other load swaps the list,
     * and then the whole view is redrawn.
     */
    private void updateRecyclerView(List<Notice> list, boolean isLoadMore) {
        if (mAdapter == null) {
            mAdapter = new NoticeAdapter(MessageActivity.this, list);
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked row's tag is cast to Notice, so each row view must carry its
                    // Notice as its tag.
                    Notice notice = (Notice) v.getTag();
                    // Only the id is set on this Topic, taken from the notice's associated id; the
                    // detail screen receives it as a serializable extra under the key topic.
                    Topic topic = new Topic();
                    topic.setId(notice.getAssociateId() + "");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(MessageActivity.this, TopicDetailActivity.class);
                    intent.putExtras(bundle);
                    MessageActivity.this.startActivity(intent);
                }
            });
            mXRecyclerView.setAdapter(mAdapter);
        }
        if (isLoadMore) {
            mAdapter.getList().addAll(list);
        } else {
            mAdapter.setList(list);
        }
        mAdapter.notifyDataSetChanged();
    }

}
