/*
 * Shows a paged list of system notices with pull-to-refresh and load-more. Both gestures go
 * through the LoadingListener into loadNotices, sharing the page counter: refresh resets it to 1
 * and replaces the list, load-more advances it and appends. A page shorter than NUM_PER_PAGE turns
 * load-more off and posts a FLAG_NOTICE_NUM event. Tapping a notice opens the user centre of the
 * notice's associated user.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.NoticeAdapter;
import com.valritro.yooo.bean.Notice;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.event.YoooEvent;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

public class NoticeActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    XRecyclerView mXRecyclerView;
    LinearLayout mEmptyView;
    private NoticeAdapter mAdapter;

    /**
     * Page size sent to the server and also the threshold for detecting the last page: a full page
     * of 10 keeps load-more on, while 7 items turns it off.
     */
    private static int NUM_PER_PAGE = 10;

    /**
     * One-based page index shared by the listener and loadNotices' error path.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        initViews();
        initTitleBar();
        initData();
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
        mTvTitle.setText("通知");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // The listener must already be set by initXRecyclerView, because setRefreshing(true)
        // triggers onRefresh, which performs the first load.
        mXRecyclerView.setRefreshing(true);
    }

    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .drawable(R.drawable.horizontal_divider_line).size(1).build());
        mXRecyclerView.setEmptyView(mEmptyView);
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1, so a failed refresh leaves page at 1.
                page = 1;
                loadNotices(page+"", NUM_PER_PAGE + "", false);
            }

            @Override
            public void onLoadMore() {
                page++;
                loadNotices(page+"", NUM_PER_PAGE + "", true);
            }
        });
    }

    /**
     * page and size go to the server as strings; isMore decides which spinner is stopped and
     * whether results append or replace.
     */
    public void loadNotices(String page, String size, final boolean isMore) {
        DataAccessUtil.systemNotice(page, size, new Subscriber<List<Notice>>() {
            @Override
            public void onCompleted() {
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
                    NoticeActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<Notice> list) {
                // Example: a 10-item page enables load-more, while a 7-item or null page disables
                // it so no further page is requested.
                if (list == null || list.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                // An empty or null page leaves the adapter untouched.
                if (list != null && list.size() > 0) {
                    updateRecyclerView(list, isMore);
                }
                // Posted only when the last page has been reached, whether by refresh or
                // load-more.
                if (list == null || list.size() < NUM_PER_PAGE) {
                    EventBus.getDefault().post(new YoooEvent(YoooEvent.FLAG_NOTICE_NUM));
                }
            }
        });
    }

    private void updateRecyclerView(List<Notice> list, boolean isLoadMore) {
        // The adapter is created lazily with the first non-empty page and attached once; later
        // pages only change its list.
        if (mAdapter == null) {
            mAdapter = new NoticeAdapter(this, list);
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is expected to hold the Notice set by NoticeAdapter; the User built
                    // here carries only the associated id.
                    Notice notice = (Notice) v.getTag();
                    User user = new User();
                    user.setUserId(notice.getAssociateId());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("user", user);
                    Intent intent = new Intent(NoticeActivity.this, UserCenterActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mXRecyclerView.setAdapter(mAdapter);
        }

        // Load-more appends to the adapter's current list, while a refresh swaps in the new page,
        // dropping older items.
        if (isLoadMore) {
            mAdapter.getList().addAll(list);
        } else {
            mAdapter.setList(list);
        }
        mAdapter.notifyDataSetChanged();
    }
}
