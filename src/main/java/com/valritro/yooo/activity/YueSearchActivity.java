/*
 * Searches users by keyword and shows the results in a paged pull-to-refresh list. Typed text is
 * copied into mKeyWords. Tapping the right title closes the keyboard and starts a refresh. The
 * refresh handler resets the page to 1, fixes the keywords for that search and calls loadSearch;
 * scrolling to the end asks for the next page instead. Each result batch stops the matching list
 * animation, decides whether more pages may be loaded, and then replaces or extends the adapter's
 * list. Tapping a row or following a user opens UserCenterActivity with the User passed as a
 * Parcelable under the key "user".
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.YueAdapter;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.KeyBoardUtils;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * 用户搜索
 */
public class YueSearchActivity extends BaseActivity {

    /**
     * Page size that requests send and the result handler compares each batch against.
     */
    private static int NUM_PER_PAGE = 10;
    Toolbar mToolbar;
    EditText mEtSearchContent;
    TextView mTvRightTitle;
    XRecyclerView mXRecyclerView;
    /**
     * Current text of the search box, updated on every text change and read only when a refresh
     * starts.
     */
    private String mKeyWords;
    /**
     * The keywords the last refresh searched for; load-more asks for the next page of that search.
     */
    private String mSearchKeyWords;
    /**
     * 1-based number of the last page requested; load-more increments it before sending the
     * request.
     */
    private int page = 1;
    /**
     * Created on the first result batch and reused after that.
     */
    private YueAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and initTitleBar and
        // initData both use the views found there.
        setContentView(R.layout.activity_yue_search);
        initViews();
        initTitleBar();
        initData();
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
        // Only records the text, so typing alone never starts a search.
        RxTextView.textChanges(mEtSearchContent).subscribe(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                mKeyWords = charSequence.toString();
            }
        });

        // onCreate runs this after initTitleBar, so this listener replaces the one set there.
        mTvRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting the list's refresh goes through onRefresh below, so every search
                // restarts from page 1. The keyboard is closed so it does not cover the results.
                KeyBoardUtils.closeKeyboard(mEtSearchContent, YueSearchActivity.this);
                mXRecyclerView.setRefreshing(true);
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
            public void onClick(View view) {
                KeyBoardUtils.closeKeyboard(mEtSearchContent, YueSearchActivity.this);
                mXRecyclerView.setRefreshing(true);
            }
        });
    }

    /**
     * 初始化RecyclerView
     */
    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(YueSearchActivity.this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.setRefreshProgressStyle(22);//设置下拉刷新的样式
        mXRecyclerView.setLoadingMoreProgressStyle(7);//设置上拉刷新动画的样式
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);//设置箭头的图片

        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Copying the keywords here means later load-more pages keep asking for this
                // search, even if the text in the box changes in between.
                page = 1;
                mSearchKeyWords = mKeyWords;
                loadSearch(page + "", NUM_PER_PAGE + "", mSearchKeyWords, false); //加载搜索
            }

            @Override
            public void onLoadMore() {
                page++;
                loadSearch(page + "", NUM_PER_PAGE + "", mSearchKeyWords, true); //加载搜索
            }
        });
    }

    /**
     * 加载搜索用户
     *
     * @param page
     * @param size
     * @param keyWords
     * @param isMore
     */
    private void loadSearch(String page, String size, String keyWords, final boolean isMore) {
        DataAccessUtil.userSearch(page, size, keyWords, new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
                // isMore tells which of the two list animations this request started, so only the
                // matching one is stopped.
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
                    YueSearchActivity.this.page--;
                } else {
                    mXRecyclerView.refreshComplete();
                }
                // The exception message is shown as a toast, and a failed refresh leaves the
                // current list in place.
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<User> list) {
                // A short batch marks the last page. With NUM_PER_PAGE at 10, a batch of 7 users
                // turns load-more off and a batch of 10 keeps it on; a null list also keeps it on.
                if (list != null && list.size() < NUM_PER_PAGE) {
                    mXRecyclerView.setLoadingMoreEnabled(false);
                } else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                updateRecyclerView(list, isMore);
            }
        });
    }

    /**
     * 更新RecyclerView
     *
     * @param list
     * @param isMore
     */
    private void updateRecyclerView(final List<User> list, boolean isMore) {
        // The adapter is built once, together with its row click handlers; later batches only swap
        // or extend its list.
        if (mAdapter == null) {
            mAdapter = new YueAdapter(YueSearchActivity.this, list);
            mAdapter.setOnClickListener(new YueAdapter.OnClickListener() {
                @Override
                public void onYueClick(View view, User user) {
                    // Follow is always requested with isAttention set to true.
                    attentionUser(user.getUserId() + "", true, user); //关注用户
                }

                @Override
                public void onItemClick(View view, User user) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("user", user);
                    Intent intent = new Intent(YueSearchActivity.this, UserCenterActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mXRecyclerView.setAdapter(mAdapter);
        }
        // Load-more appends to the list the adapter already holds (a null page adds nothing); a
        // refresh replaces it.
        if (isMore) {
            if (list != null) {
                mAdapter.getList().addAll(list);
            }
        } else {
            mAdapter.setList(list);
        }
        // Every update redraws the whole list.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 关注接口
     */
    private void attentionUser(String userId, boolean isAttention, final User user) {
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
                // The user centre opens for either returned flag, and only true also shows the
                // success toast. On error no screen opens.
                if (aBoolean) {
                    T.show("关注成功");
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                Intent intent = new Intent(YueSearchActivity.this, UserCenterActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
