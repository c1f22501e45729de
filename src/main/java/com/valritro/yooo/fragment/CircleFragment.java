/*
 * Builds a screen with three icons that open other activities, two dot indicators, and a paged
 * list of recommended users. onCreateView builds the views, sets up the list, asks for page 1, and
 * registers with EventBus; onDestroyView unregisters. Each onResume asks the server for the counts
 * in two categories and shows a dot when a count is positive. Events carrying the notice or
 * message flag hide the dots again. Each user row can be followed, or opened in
 * UserCenterActivity.
 */
package com.valritro.yooo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.activity.MessageActivity;
import com.valritro.yooo.activity.NoticeActivity;
import com.valritro.yooo.activity.UserCenterActivity;
import com.valritro.yooo.activity.YueActivity;
import com.valritro.yooo.adapter.YueAdapter;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.event.YoooEvent;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;

public class CircleFragment extends BaseFragment implements View.OnClickListener {
    TextView mTvTitle;
    ImageView mIvYue;
    ImageView mIvNotice;
    ImageView mIvDotNotice;
    ImageView mIvSystemMessage;
    ImageView mIvDotSystemMessage;
    XRecyclerView mXRecyclerView;
    /**
     * XRecyclerView shows this view when the list has no rows.
     */
    LinearLayout mEmptyView;

    private View mContentView;
    private YueAdapter mAdapter;

    /**
     * Page size sent to the server. A shorter page turns load-more off.
     */
    private static int NUM_PER_PAGE = 10;
    /**
     * One-based page number. Refresh sets it to 1, and load-more raises it before the request. A
     * failed load-more lowers it again.
     */
    private int page = 1;


    public CircleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_circle, container, false);
        // The views must exist before initData configures the list.
        initViews();
        initData();
        // EventBus registration is paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
        return mContentView;
    }

    @Override
    public void initViews() {
        mTvTitle = (TextView) mContentView.findViewById(R.id.tv_title);
        mIvYue = (ImageView) mContentView.findViewById(R.id.iv_yue);
        mIvNotice = (ImageView) mContentView.findViewById(R.id.iv_notice);
        mIvDotNotice = (ImageView) mContentView.findViewById(R.id.iv_dot_notice);
        mIvSystemMessage = (ImageView) mContentView.findViewById(R.id.iv_system_message);
        mIvDotSystemMessage = (ImageView) mContentView.findViewById(R.id.iv_dot_system_message);
        mXRecyclerView = (XRecyclerView) mContentView.findViewById(R.id.xRecyclerView);
        mEmptyView = (LinearLayout) mContentView.findViewById(R.id.emptyView);

        mTvTitle.setText("圈子");

        // All three icons go to this fragment's onClick, which tells them apart by view id.
        mIvYue.setOnClickListener(this);
        mIvNotice.setOnClickListener(this);
        mIvSystemMessage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids that match none of the cases are ignored.
        switch (v.getId()){
            case R.id.iv_yue:
                startActivity(new Intent(mContext, YueActivity.class));
                break;
            case R.id.iv_notice:
                startActivity(new Intent(mContext, NoticeActivity.class));
                break;
            case R.id.iv_system_message:
                startActivity(new Intent(mContext, MessageActivity.class));
                break;
        }
    }

    @Override
    public void initData() {
        initXRecyclerView();
        loadRecommendUsers("1", NUM_PER_PAGE+"", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both counts are fetched again on every resume, for example after returning from
        // NoticeActivity.
        loadNoticeNums("user");
        loadNoticeNums("system");
    }

    private void initXRecyclerView(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        mXRecyclerView.setEmptyView(mEmptyView);
        if(mAdapter != null){
            // A view made again for this fragment shows the users already loaded.
            mXRecyclerView.setAdapter(mAdapter);
        }

        //加载成功后消失和加载中状态
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);

        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadRecommendUsers(page+"", NUM_PER_PAGE + "", false);
            }

            @Override
            public void onLoadMore() {
                page++;
                loadRecommendUsers(page + "", NUM_PER_PAGE + "", true);
            }
        });
    }

    /**
     * EventBus 接收通知
     */
    @Subscribe
    public void onNoticeNumsChanged(YoooEvent event){
        // Events with any other flag, such as FLAG_LOGIN, change nothing here.
        if(event.getEventFlag() == YoooEvent.FLAG_NOTICE_NUM){
            mIvDotNotice.setVisibility(View.GONE);
        }
        if(event.getEventFlag() == YoooEvent.FLAG_MESSAGE_NUM){
            mIvDotSystemMessage.setVisibility(View.GONE);
        }
    }

    /**
     * A positive count shows a dot, but a count of zero or an error leaves the dots as they are.
     * Only events hide them.
     */
    private void loadNoticeNums(final String category){
        DataAccessUtil.noticeNums(category, new Subscriber<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Integer integer) {
                if(integer > 0){
                    // A positive "system" count shows the notice dot; a positive count in any
                    // other category shows the system-message dot.
                    if(TextUtils.equals(category, "system")){
                        mIvDotNotice.setVisibility(View.VISIBLE);
                    }else {
                        mIvDotSystemMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * isMore decides which spinner is stopped and whether the page is appended or replaces the
     * list.
     */
    public void loadRecommendUsers(String page, String size, final boolean isMore) {
        DataAccessUtil.userRecommend(page, size, new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
                if(isMore){
                    mXRecyclerView.loadMoreComplete();
                }else {
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(isMore){
                    // The failed page is asked for again by the next load-more.
                    CircleFragment.this.page--;
                    mXRecyclerView.loadMoreComplete();
                }else {
                    mXRecyclerView.refreshComplete();
                }
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(List<User> list) {
                // For example, 4 users when 10 were asked for turns load-more off. A full page, or
                // a null list, keeps it on.
                if(list != null && list.size()<NUM_PER_PAGE){
                    mXRecyclerView.setLoadingMoreEnabled(false);
                }else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }

                // Null or empty pages never reach the adapter, so a refresh that returns no users
                // keeps the rows already shown.
                if(list != null && list.size()>0) {
                    updateRecyclerView(list, isMore);
                }
            }
        });
    }

    private void updateRecyclerView(List<User> list, boolean isLoadMore) {
        // The adapter is made from the first non-empty page. Its listener and setAdapter run only
        // once.
        if(mAdapter == null){
            mAdapter = new YueAdapter(mContext, list);
            mAdapter.setOnClickListener(new YueAdapter.OnClickListener() {
                @Override
                public void onYueClick(View v, User user) {
                    // Always asks to follow. The numeric user id is sent as a string.
                    attentionUser(user.getUserId() + "", true);
                }

                @Override
                public void onItemClick(View v, User user) {
                    Bundle bundle = new Bundle();
                    // The User is passed on as a Parcelable under the key "user".
                    bundle.putParcelable("user",user);
                    Intent intent = new Intent(mContext, UserCenterActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            mXRecyclerView.setAdapter(mAdapter);
        }

        if(isLoadMore){
            mAdapter.getList().addAll(list);
        }else {
            // After the first page, this sets the same list the adapter was just built with.
            mAdapter.setList(list);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a toast only on a true reply. A false reply stays silent, and an error shows its
     * message.
     */
    private void attentionUser(String userId, boolean isAttention) {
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
                if(aBoolean){
                    T.show("关注成功");
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registration happens in every onCreateView, so unregistering here keeps the two balanced
        // when the view is made again. EventBus throws if the same object registers twice.
        EventBus.getDefault().unregister(this);
    }

}
