/*
 * Shows the users followed by the user in the "user" extra, in a two-column staggered grid, loaded
 * ten per page from DataAccessUtil.attentionUsers. onCreate reads the extra, then runs initViews,
 * initTitleBar and initData in that order, because the title needs mUser and the list needs the
 * views already found. Pull-to-refresh goes back to page 1 and replaces the list. Load-more moves
 * to the next page and appends, and onError moves the page back. A page shorter than the page size
 * turns load-more off.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.AttentionUsersAdapter;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.UserUtil;

import java.util.List;

import rx.Subscriber;

public class AttentionUsersActivity extends BaseActivity {
    LinearLayout mEmptyView;
    XRecyclerView mXRecyclerView;
    Toolbar mToolbar;
    TextView mTvTitle;

    /**
     * Page size sent with every request, and the threshold onNext uses to decide whether another
     * page may exist.
     */
    private static int NUM_PER_PAGE = 10;
    private String mUserId;
    /**
     * Page number of the most recent request, starting at 1. Refresh resets it and load-more
     * increments it before requesting.
     */
    private int page = 1;
    private AttentionUsersAdapter mAdapter;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_users);
        // prepare data
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("user")) {
            mUser = extras.getParcelable("user");
            // The numeric id is turned into text so initTitleBar can compare it with the signed-in
            // user's id as a string.
            mUserId = mUser.getUserId() + "";
        }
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
        int userId = UserUtil.getUserId();
        // Both ids are compared as strings, so viewing one's own follow list picks the fixed title
        // and any other user gets their nickname in it.
        if (TextUtils.equals(userId + "", mUserId)) {
            mTvTitle.setText("我的关注");
        } else {
            mTvTitle.setText(mUser.getNickname() + "的关注");
        }
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // The first load is a refresh of page 1 (isMore false), which matches the initial value of
        // page.
        loadUsers("1", NUM_PER_PAGE + "", false);
    }

    private void initXRecyclerView() {
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager
                .VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.setEmptyView(mEmptyView);
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadUsers(page + "", NUM_PER_PAGE + "", false);
            }

            @Override
            public void onLoadMore() {
                // For example, after page 2 has loaded, load-more requests page 3.
                page += 1;
                loadUsers(page+"", NUM_PER_PAGE + "", true);
            }
        });
    }

    public void loadUsers(String page, String size, final boolean isMore) {
        DataAccessUtil.attentionUsers(page, size, mUserId, new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
                // Stops whichever indicator started this load, refresh or load-more.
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
                    AttentionUsersActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<User> users) {
                // A full page of 10 keeps load-more on, and a short page such as 7 turns it off. A
                // null list falls to the else branch and enables it.
                if (users != null && users.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                // A null page or an empty load-more page leaves the adapter untouched; an empty
                // refresh empties the list.
                if (users != null && (users.size() > 0 || !isMore)) {
                    updateRecyclerView(users, isMore);
                }
            }
        });
    }

    /**
     * The first result creates the adapter around the received list. Each later result either
     * appends to the adapter's list or replaces it.
     */
    private void updateRecyclerView(List<User> users, boolean isLoadMore) {
        if (mAdapter == null) {
            mAdapter = new AttentionUsersAdapter(this, users);
            mXRecyclerView.setAdapter(mAdapter);
        }
        if(isLoadMore){
            mAdapter.getList().addAll(users);
        }else{
            mAdapter.setList(users);
        }
        // Every path ends in a full redraw, because the adapter is not told which rows changed.
        mAdapter.notifyDataSetChanged();
    }
}
