/*
 * Searches users by keyword and shows the matches as a paged list whose rows open that user's
 * profile. Typing in the search box only stores the text. Tapping the right title closes the
 * keyboard and starts a pull-to-refresh, whose listener fixes the keywords and asks DataAccessUtil
 * for page 1. Scrolling to the end asks for the next page of the same keywords, and onNext keeps
 * load-more on only while pages come back full. Each result is turned from a User into a Friend
 * before it reaches the FriendAdapter, which is created on the first non-empty result and
 * afterwards only refilled.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.FriendAdapter;
import com.valritro.yooo.bean.Friend;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.KeyBoardUtils;
import com.valritro.yooo.utils.T;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * 基友搜索页面
 */
public class FriendSearchActivity extends BaseActivity {
    Toolbar mToolbar;

    EditText mEtSearchContent;// 搜索内容
    TextView mTvRightTitle;
    XRecyclerView mXRecyclerView;// 基友列表

    private FriendAdapter mAdapter;

    /**
     * Page number of the last request, starting at 1; a refresh resets it, load-more advances it
     * and a failed load-more steps it back.
     */
    private int page = 1;
    /**
     * Page size sent with each request, and the threshold onNext uses: a page shorter than this
     * ends load-more.
     */
    private static int NUM_PER_PAGE = 10;

    /**
     * Holds the box's current text, overwritten on every edit; it is read only when a refresh
     * starts.
     */
    private String mKeyWords;
    /**
     * The keywords the last refresh searched for; load-more asks for the next page of that search.
     */
    private String mSearchKeyWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);

        initViews();//初始化组件
        initTitleBar();//初始化标题栏
        initData();//初始化数据

    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mEtSearchContent = (EditText) findViewById(R.id.et_search_content);
        mTvRightTitle = (TextView) findViewById(R.id.tv_right_title);
        mXRecyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
    }

    @Override
    public void initData() {
        mEtSearchContent.setHint("搜索基友");
        // Each text change, including the text already present when subscribing, overwrites
        // mKeyWords; no search starts from here.
        RxTextView.textChanges(mEtSearchContent).subscribe(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                mKeyWords = charSequence.toString();
            }
        });
        // This replaces the listener initTitleBar set, because a view keeps one click listener and
        // onCreate runs initTitleBar before initData.
        mTvRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This closes the keyboard and starts the refresh, and onRefresh then searches
                // page 1 with the current mKeyWords.
                KeyBoardUtils.closeKeyboard(mEtSearchContent, FriendSearchActivity.this);
                mXRecyclerView.setRefreshing(true);// 下拉搜索
            }
        });
        initXRecyclerView();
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
                KeyBoardUtils.closeKeyboard(mEtSearchContent,FriendSearchActivity.this);
               mXRecyclerView.setRefreshing(true);// 下拉搜索
            }
        });
    }

    /**
     * 初始化
     */
    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        // 下拉刷新的样式
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts paging, e.g. after three load-mores page is 4 and goes
                // back to 1 here.
                page = 1;
                mSearchKeyWords = mKeyWords;
                loadSearch(page + "", NUM_PER_PAGE + "", mSearchKeyWords, false);
            }

            @Override
            public void onLoadMore() {
                // The page number is advanced before the request; onError steps it back if the
                // request fails.
                page++;
                loadSearch(page + "", NUM_PER_PAGE + "", mSearchKeyWords, true);
            }
        });
    }

    /**
     * 根据关键字 搜索用户
     * @param page
     * @param size
     * @param keyWords
     * @param isMore
     */
    private void loadSearch(String page,String size,String keyWords,final boolean isMore){
        DataAccessUtil.userSearch(page, size, keyWords, new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
                // Ends whichever indicator this request started, so the list accepts the next pull
                // or scroll.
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
                    FriendSearchActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<User> list) {
                // A null or short page means the results have run out: with 10 per page, 7 results
                // turn load-more off, while exactly 10 keep it on, so the next scroll asks again
                // and may get an empty page.
                if (list == null || list.size()<NUM_PER_PAGE){
                    mXRecyclerView.setLoadingMoreEnabled(false);
                }else{
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                if (list != null && list.size() > 0) {
                    updateRecyclerView(list, isMore);
                }else {
                    // mAdapter stays null until the first non-empty result, so before that there
                    // is nothing to clear. An empty load-more page only ends the list.
                    if (mAdapter != null && !isMore) {
                        mAdapter.getList().clear();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     *更新List
     * @param list
     * @param isLoadMore
     */
    private void updateRecyclerView( List<User> list, boolean isLoadMore) {
        // Only the nickname, user id and avatar URL are copied; a user with no avatar gives a
        // Friend whose avatar is left unset.
        List<Friend> friends = new ArrayList<>();
        if (list !=null && list.size()>0){
            for (int i=0;i<list.size();i++){
                User user = list.get(i);
                Friend friend = new Friend();
                friend.setNickname(user.getNickname());
                friend.setUserId(user.getUserId());
                if (user.getAvatar()!=null){
                    friend.setAvatar(user.getAvatar().getUrl());
                }
                friends.add(friend);
            }
        }
        // The adapter is built once, from the first non-empty result, and reused for every later
        // page and search.
        if (mAdapter == null) {
            mAdapter = new FriendAdapter(this,friends);
            // 设置item 点击事件
            mAdapter.setOnClickListener(new FriendAdapter.OnClickListener() {
                @Override
                public void onItemClick(View v, Friend friend) {
                    // The profile page gets a new User holding only the id and nickname, under the
                    // "user" key.
                    User user = new User();
                    user.setUserId(friend.getUserId());
                    user.setNickname(friend.getNickname());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("user",user);
                    Intent intent = new Intent(FriendSearchActivity.this,UserCenterActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mXRecyclerView.setAdapter(mAdapter);
        }
        // Load-more appends to the adapter's list while a refresh replaces it, e.g. 10 rows shown
        // plus a 4-row page gives 14, but a refresh returning 4 rows leaves 4.
        if (isLoadMore) {
            mAdapter.getList().addAll(friends);
        } else {
            mAdapter.setList(friends);
        }
        mAdapter.notifyDataSetChanged();
    }

}
