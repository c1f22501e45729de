/*
 * Shows, in a two-column staggered grid, the fans of the user passed in the "user" extra, loaded
 * page by page with pull-to-refresh and load-more. onCreate reads that user before binding views,
 * because initTitleBar compares its id with the logged-in user's to pick the "my fans" title or
 * one built from the nickname. Every load goes through loadUsers, whose isMore flag decides which
 * spinner to stop and whether the page replaces or extends the adapter's list. The page field
 * holds the last requested page: refresh resets it, load-more advances it and a failed load-more
 * rolls it back.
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

public class FansUsersActivity extends BaseActivity {

    /**
     * Page size sent to the server and also the threshold for deciding whether more pages exist.
     */
    private static int NUM_PER_PAGE=10;

    Toolbar mToolbar;
    TextView mTvTitle;
    XRecyclerView mXRecyclerView;
    LinearLayout mEmptyView;

    private int page = 1;
    private AttentionUsersAdapter mAdapter;
    private String mUserId;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_users);
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("user")) {
            mUser = bundle.getParcelable("user");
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
        // Both ids are compared as strings: a logged-in id of 42 becomes "42", which matches a
        // viewed user whose id is 42.
        if (TextUtils.equals(userId + "", mUserId)) {
            mTvTitle.setText("我的粉丝");
        } else {
            mTvTitle.setText(mUser.getNickname() + "的粉丝");
        }
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // The first load is a refresh of page 1, so the page field keeps its initial 1 and the
        // next load-more asks for page 2.
        loadUsers("1", "" + NUM_PER_PAGE, false);
    }

    private void initXRecyclerView() {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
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
                page++;
                loadUsers(page + "", NUM_PER_PAGE + "", true);
            }
        });
    }

    /**
     * The page parameter shadows the field of the same name, which is why the error path names the
     * field through the outer instance.
     */
    public void loadUsers(String page, String size, final boolean isMore) {
        DataAccessUtil.fansUsers(page, size, mUserId, new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
                if (isMore) {
                    mXRecyclerView.loadMoreComplete();
                } else {
                    mXRecyclerView.refreshComplete();
                }
            }

            // onCompleted is not called after an error, so the matching spinner must be stopped
            // here too.
            @Override
            public void onError(Throwable e) {
                if (isMore) {
                    mXRecyclerView.loadMoreComplete();
                    // The failed page is asked for again by the next load-more.
                    FansUsersActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<User> users) {

                // A short page marks the end: with 10 per page, 7 users turn load-more off, while
                // exactly 10 keep it on even if the next page is empty.
                if(users != null && users.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                // A null page or an empty load-more page leaves the current list untouched; an
                // empty refresh empties the list.
                if (users != null && (users.size() > 0 || !isMore)) {
                    updateRecyclerView(users, isMore);
                }
            }
        });
    }

    private void updateRecyclerView(List<User> users, boolean isMore) {
        // The adapter is created from the first page that reaches here; after that, calls only
        // replace or extend its list before notifying.
        if (mAdapter == null) {
            mAdapter = new AttentionUsersAdapter(this, users);
            mXRecyclerView.setAdapter(mAdapter);
        }
        if (isMore) {
            mAdapter.getList().addAll(users);
        } else {
            mAdapter.setList(users);
        }
        mAdapter.notifyDataSetChanged();
    }
}
