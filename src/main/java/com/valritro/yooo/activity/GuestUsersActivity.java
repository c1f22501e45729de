/*
 * Shows the users who visited, as a two-column staggered grid. onCreate reads the "user"
 * parcelable from the launching intent. The first load then calls loadUsers directly, not through
 * the refresh listener, and pulling down repeats the same request. Each request asks
 * DataAccessUtil.visitorUsers for a fixed count with no page number. Load-more is switched off, so
 * each result replaces the grid's contents.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.AttentionUsersAdapter;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;

/**
 * 访客列表
 */
public class GuestUsersActivity extends BaseActivity {

    Toolbar mToolbar;

    TextView mTvTitle;

    XRecyclerView mXRecyclerView;

    LinearLayout mEmptyView;

    private AttentionUsersAdapter mAdapter;
    private int page = 1;

    /**
     * Number of visitors asked for in each request.
     */
    private static int NUM_PER_PAGE = 20;
    private String mUserId;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_users);
        // The intent must carry extras; the user and its id are read only when the "user" key is
        // present, otherwise both stay null.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("user")){
            mUser = extras.getParcelable("user");
            // Concatenating with "" gives the id as decimal text, e.g. 42 becomes "42".
            mUserId = mUser.getUserId()+"";
        }
        initViews();//初始化组件
        initTitleBar();//初始化标题栏
        initData();//初始化数据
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
        mTvTitle.setText("访客");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // The first load goes straight to loadUsers, so no pull gesture is needed; isMore is
        // false, so the result fills the grid rather than appending.
        loadUsers(NUM_PER_PAGE+"",false);
    }

    /**
     * 初始化XRecyclerView
     */
    private void initXRecyclerView() {
        // Two columns, each filled top to bottom at its own item heights.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.setEmptyView(mEmptyView);
        mXRecyclerView.setRefreshProgressStyle(22);// 开始下拉刷新样式
        mXRecyclerView.setLoadingMoreProgressStyle(7);// 上拉加载更多的样式
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);// 设置下拉刷新箭头
        mXRecyclerView.setLoadingMoreEnabled(false);// 禁止上拉
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadUsers(NUM_PER_PAGE+"",false);
            }

            @Override
            public void onLoadMore() {
            }
        });
    }

    /**
     * 访客列表
     * @param size
     */
    public void loadUsers(String size,final boolean isMore){
        DataAccessUtil.visitorUsers(size, new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
                // Ends the indicator that matches the request kind; both callers here pass false,
                // so this is the refresh indicator.
                if (isMore){
                    mXRecyclerView.loadMoreComplete();
                }else {
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (isMore){
                    mXRecyclerView.loadMoreComplete();
                }else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<User> list) {
                // A null or empty result keeps whatever the grid already shows.
                if (list !=null && list.size()>0){
                    updateRecyclerView(list,isMore);
                }
            }
        });
    }
    /**
     *更新访客列表
     * @param list
     * @param isLoadMore
     */
    private void updateRecyclerView( List<User> list, boolean isLoadMore) {
        if (mAdapter == null) {
            // Created from the first non-empty result and reused, so later results only swap its
            // list.
            mAdapter = new AttentionUsersAdapter(this,list);
            mXRecyclerView.setAdapter(mAdapter);
        }
        // A refresh replaces the rows, e.g. 20 visitors shown and then a refresh returning 5
        // leaves 5, while load-more would add to the existing list.
        if (isLoadMore) {
            mAdapter.getList().addAll(list);
        } else {
            mAdapter.setList(list);
        }
        mAdapter.notifyDataSetChanged();
    }

}
