/*
 * Lists recommended users page by page with pull-to-refresh and load-more, and lets the user
 * follow one or open their profile. initData sets up the list and asks for page 1. Refresh resets
 * page to 1 and replaces the list, while load-more advances page and appends. Each result decides
 * whether more pages can be loaded, and updateRecyclerView creates the adapter on the first result
 * and reuses it afterwards. A search button opens a separate search screen.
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
import com.valritro.yooo.adapter.YueAdapter;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;

/**
 * 约么activity
 */
public class YueActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    TextView mTvSearch;
    XRecyclerView mXRecyclerView;
    LinearLayout mEmptyView;
    /**
     * Number of the last page asked for. The refresh and load-more handlers change it, and it is
     * stepped back when a load-more fails.
     */
    private int page = 1;
    /**
     * Page size sent with each request; a shorter page marks the end of the list.
     */
    private static int NUM_PER_PAGE = 10;
    private YueAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yue);
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvSearch = (TextView) findViewById(R.id.tv_search);
        mXRecyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        mEmptyView = (LinearLayout) findViewById(R.id.emptyView);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("约么");

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        initXRecyclerView();

        // The first request is treated as a refresh, so its callback ends the refresh indicator
        // and its result replaces the list.
        loadRecommendUsers(1 + "", NUM_PER_PAGE + "", false);

        mTvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(YueActivity.this, YueSearchActivity.class));
            }
        });
    }

    private void initXRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        // The empty view is shown while the list has no items.
        mXRecyclerView.setEmptyView(mEmptyView);
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page = 1;

                loadRecommendUsers(page + "", NUM_PER_PAGE + "", false);

            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request is sent, so the field already names the
                // page in flight.
                page++;
                loadRecommendUsers(page + "", NUM_PER_PAGE + "", true);
            }
        });
    }

    /**
     * The page parameter shadows the field, which is why onError must name YueActivity.this.page
     * to step the field back. isMore selects which XRecyclerView indicator is closed and whether
     * results are appended or replace the list.
     */
    public void loadRecommendUsers(String page, String size, final boolean isMore) {
        DataAccessUtil.userRecommend(page, size, new Subscriber<List<User>>() {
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
                    YueActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<User> listBean) {
                // A page shorter than NUM_PER_PAGE ends paging: 7 users with a size of 10 disable
                // load-more, while a full page of 10, or a null result, keeps it enabled.
                if (listBean != null && listBean.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                // A null result or an empty load-more page leaves the current items in place; an
                // empty refresh empties the list.
                if (listBean != null && (listBean.size() > 0 || !isMore)) {
                    updateRecyclerView(listBean, isMore);
                }
            }
        });

    }

    private void updateRecyclerView(List<User> listBean, boolean isLoadMore) {
        // The adapter is built once, with its click handlers, from the first result; later calls
        // only change its list.
        if (mAdapter == null) {
            mAdapter = new YueAdapter(this, listBean);
            mAdapter.setOnClickListener(new YueAdapter.OnClickListener() {
                @Override
                public void onYueClick(View v, User user) {
                    // Items can only follow, never unfollow, and the list is not reloaded
                    // afterwards.
                    attentionUser(user.getUserId() + "", true);

                }

                @Override
                public void onItemClick(View v, User user) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("user", user);
                    Intent intent = new Intent(YueActivity.this, UserCenterActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mXRecyclerView.setAdapter(mAdapter);
        }
        if (isLoadMore) {
            // Appending adds to the adapter's own list, so a load-more page lands after the rows
            // already shown.
            mAdapter.getList().addAll(listBean);
        } else {
            mAdapter.setList(listBean);
        }

        // A full data-set change redraws every row, including after an append.
        mAdapter.notifyDataSetChanged();
    }

    private void attentionUser(String userId, final boolean isAttention) {
        DataAccessUtil.attentionUser(userId, isAttention, new Subscriber<Boolean>() {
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
                // Only a true result shows the success toast; false shows nothing, and errors show
                // their message as a toast.
                if (aBoolean) {
                    T.show("关注成功");
                }
            }
        });
    }
}
