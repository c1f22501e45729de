/*
 * Shows the friend list from DataAccessUtil.friends in one vertical list, with a search entry that
 * opens FriendSearchActivity and rows that open a user's profile. Opening the page starts a
 * pull-to-refresh, and its listener fetches the whole list in a single request. There is no
 * paging: load-more is switched off and its callback does nothing. The adapter is created on the
 * first non-empty result and afterwards only has its list replaced.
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
import com.valritro.yooo.adapter.FriendAdapter;
import com.valritro.yooo.bean.Friend;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;

/**
 * 基友列表页面
 */
public class FriendsActivity extends BaseActivity {
    Toolbar mToolbar;

    TextView mTvTitle;

    TextView mTvSearch;// 搜索

    XRecyclerView mXRecyclerView;// 基友列表

    LinearLayout mEmptyView;

    private FriendAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        initViews();//初始化组件
        initTitleBar();//初始化标题栏
        initData();//初始化数据

    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvSearch = (TextView) findViewById(R.id.tv_search);
        mXRecyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        mEmptyView = (LinearLayout) findViewById(R.id.emptyView);
        mTvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsActivity.this,FriendSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // Must come after initXRecyclerView: starting the refresh calls the listener's onRefresh,
        // so the listener has to be set first or the first load never runs.
        mXRecyclerView.setRefreshing(true);// 下拉刷新
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("基友");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 初始化XRecyclerView
     */
    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        // mEmptyView stands in for the list while it has no rows.
        mXRecyclerView.setEmptyView(mEmptyView);
        // 下拉刷新的样式
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // The whole list arrives in one response, so there is nothing further to load.
        mXRecyclerView.setLoadingMoreEnabled(false);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                loadFriends();
            }

            @Override
            public void onLoadMore() {

            }
        });
    }

    /**
     * 获取基友列表
     */
    public void loadFriends(){
        DataAccessUtil.friends(new Subscriber<List<Friend>>() {
            @Override
            public void onCompleted() {
                // Stops the refresh indicator once the request ends; onError does the same, so the
                // next pull still works after a failure.
                mXRecyclerView.refreshComplete();
            }

            @Override
            public void onError(Throwable e) {
                mXRecyclerView.refreshComplete();
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<Friend> list) {
                // A null or empty response leaves any rows already shown unchanged.
                if (list != null && list.size()>0){
                    updateData(list);
                }
            }
        });
    }

    /**
     *更新列表数据
     * @param list
     */
    public void updateData(List<Friend> list ){
        if (mAdapter == null) {
            // Built once, from the first non-empty list; later refreshes reuse it.
            mAdapter = new FriendAdapter(this,list);
            mAdapter.setOnClickListener(new FriendAdapter.OnClickListener() {
                @Override
                public void onItemClick(View v, Friend friend) {
                    // Only the id and nickname are passed on, wrapped in a new User under the
                    // "user" key.
                    Bundle bundle = new Bundle();
                    User user = new User();
                    user.setUserId(friend.getUserId());
                    user.setNickname(friend.getNickname());
                    bundle.putParcelable("user",user);
                    Intent intent = new Intent(FriendsActivity.this,UserCenterActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mXRecyclerView.setAdapter(mAdapter);
        }
        // Each refresh swaps in the whole new list; on first creation the same list is set again.
        mAdapter.setList(list);
        mAdapter.notifyDataSetChanged();
    }



}
