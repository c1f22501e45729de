/*
 * Shows a paged list of topics from DataAccessUtil.topicFavourites below a header that holds an
 * image banner. onCreateView builds the list and header; initViews must run before initData, which
 * sets up the list, banner and listeners and then asks for the banner and page 1. Pull-to-refresh
 * resets the page to 1 and reloads the banner. Load-more asks for the next page and appends it.
 * Every result goes through updateRecyclerView, which builds the adapter and its click listeners
 * once. Agree and comment taps change the counter text of the tapped TextView in place. The banner
 * pages on its own only between onResume and onPause.
 */
package com.valritro.yooo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.activity.PublishCommentActivity;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.adapter.AttentionAdapter;
import com.valritro.yooo.bean.NetworkImageHolderView;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.responseBean.Banner;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.TopicUtil;
import com.valritro.yooo.utils.T;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class AttentionFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    XRecyclerView mXRecyclerView;
    ConvenientBanner mCbBanner;

    private String mParam1;
    private String mParam2;

    private View mContentView;
    private AttentionAdapter mAdapter;

    /**
     * Inflated separately from the list and added as its header; the banner is looked up inside
     * it.
     */
    private View mHeaderView;
    /**
     * The comment counter tapped last. The comment listener sets it before opening
     * PublishCommentActivity, and onActivityResult adds one to it. It is null until the first tap.
     */
    private TextView mTvCurrentComment;
    private final int REQUEST_COMMENT = 666;
    /**
     * Page size sent to the server. A page shorter than this turns load-more off.
     */
    private static int NUM_PER_PAGE = 10;
    /**
     * One-based page number. Refresh sets it to 1, and load-more raises it before the request. A
     * failed load-more lowers it again in onError.
     */
    private int page = 1;

    public AttentionFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings go into the arguments bundle, which onCreate reads back.
     */
    public static AttentionFragment newInstance(String param1, String param2) {
        AttentionFragment fragment = new AttentionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with the container as parent but not attached; the fragment returns this view.
        mContentView = inflater.inflate(R.layout.common_x_recycler_view, container, false);
        // The header is inflated with no parent, because addHeaderView attaches it later.
        mHeaderView = View.inflate(mContext, R.layout.fragment_attention, null);
        mCbBanner = (ConvenientBanner) mHeaderView.findViewById(R.id.cb_banner);
        // initViews must find mXRecyclerView before initData configures it and loads into it.
        initViews();
        initData();
        return mContentView;
    }

    private void initXRecyclerViewData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // This linear manager replaces the staggered grid that initRecyclerView set earlier,
        // because initData runs after initViews.
        mXRecyclerView.setLayoutManager(layoutManager);
        if(mAdapter != null){
            // A view made again for this fragment shows the topics already loaded.
            mXRecyclerView.setAdapter(mAdapter);
        }
        //加载成功后消失和加载中状态
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);

        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 1 and replaces the list rather than appending
                // to it.
                page = 1;
                loadAttentions(page+"", NUM_PER_PAGE + "", false);
                loadBanner();
            }

            @Override
            public void onLoadMore() {
                // The page goes up before the request, so the next load-more asks for page 2, then
                // 3, and so on.
                page++;
                loadAttentions(page + "", NUM_PER_PAGE + "", true);
            }
        });


        mXRecyclerView.addHeaderView(mHeaderView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the comment screen is handled, and only when a counter was
        // tapped first.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQUEST_COMMENT && mTvCurrentComment != null){
                // The selected state is set, not toggled, so a second comment keeps it selected
                // and adds one more.
                mTvCurrentComment.setSelected(true);
                // The counter goes up by one. For example, "4" becomes "5"; a word counts as 0.
                String numberStr = mTvCurrentComment.getText().toString().trim();
                int num = TopicUtil.parseCount(numberStr);
                num = num + 1;
                mTvCurrentComment.setText(num + "");
            }
        }
    }

    @Override
    public void initViews() {
        mXRecyclerView = (XRecyclerView) mContentView.findViewById(R.id.xRecyclerView);
        initRecyclerView();
    }

    @Override
    public void initData() {
        // Starting with an empty list gives the banner its holder and indicator before the network
        // answers. loadBanner calls initBanner again once real banners arrive.
        initBanner(new ArrayList<Banner>());
        initXRecyclerViewData();
        loadBanner();
        // Asks for page 1 directly; the page field already holds 1 at this point.
        loadAttentions("1", NUM_PER_PAGE + "", false);
    }

    private void initRecyclerView() {
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(manager);
    }

    /**
     * Each call rebuilds the banner pages from the given list, and the user can swipe between
     * them.
     */
    private void initBanner(List<Banner> banners) {
        //自定义你的Holder，实现更多复杂的界面，不一定是图片翻页，其他任何控件翻页亦可。
        mCbBanner.setManualPageable(true);
        mCbBanner.setPages(
            new CBViewHolderCreator<NetworkImageHolderView>() {
                @Override
                public NetworkImageHolderView createHolder() {
                    return new NetworkImageHolderView();
                }
            }, banners)
            //设置指示器图片
            .setPageIndicator(new int[]{R.drawable.origin_normal, R.drawable.origin_select});
    }

    /**
     * Page and size are passed as strings. isLoadMore decides which spinner is stopped and whether
     * the result is appended or replaces the list.
     */
    public void loadAttentions(String page, String num, final boolean isLoadMore) {
        DataAccessUtil.topicFavourites(page, num, new Subscriber<List<Topic>>() {
            @Override
            public void onCompleted() {
                // Stops only the spinner that this request started.
                if(isLoadMore){
                    mXRecyclerView.loadMoreComplete();
                }else {
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(isLoadMore){
                    // The failed page is asked for again by the next load-more.
                    AttentionFragment.this.page--;
                    mXRecyclerView.loadMoreComplete();
                }else {
                    mXRecyclerView.refreshComplete();
                }
                T.show(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onNext(List<Topic> topics) {
                // For example, 7 topics when 10 were asked for turns load-more off. A full page of
                // 10, or a null list, turns it back on.
                if(topics != null && topics.size()<NUM_PER_PAGE){
                    mXRecyclerView.setLoadingMoreEnabled(false);
                }else {
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                updateRecyclerView(topics, isLoadMore);
            }
        });
    }

    private void updateRecyclerView(List<Topic> topics, boolean isLoadMore) {
        // The adapter is made from the first result. Its listeners are attached only here, so they
        // are never added twice.
        if(mAdapter == null) {
            mAdapter = new AttentionAdapter(mContext, topics);
            mXRecyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each item view carries its Topic as a tag, which is passed on to
                    // TopicDetailActivity as a Serializable.
                    Topic topic = (Topic) view.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(mContext, TopicDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            mAdapter.setAgreeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The topic id is stored on the view as a tag under the key Constant.KEY_AGREE.
                    String topicId = (String) view.getTag(Constant.KEY_AGREE);
                    TextView tvAgree = (TextView) view;
                    boolean isSelected = tvAgree.isSelected();
                    // Sends the opposite of the current state: tapping a selected counter asks to
                    // undo the agree.
                    agree(topicId, !isSelected, tvAgree);
                }
            });

            mAdapter.setCommentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String topicId = (String) v.getTag(Constant.KEY_COMMENTS);
                    // Remembers the counter so that onActivityResult can add one to it.
                    mTvCurrentComment = (TextView) v;
                    Intent intent = new Intent(mContext, PublishCommentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("topic_id", topicId);
                    intent.putExtras(bundle);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });
        }

        // Load-more appends to the adapter's own list; a null page, which follows a refused
        // request, adds nothing. A refresh replaces the list.
        if(isLoadMore){
            if(topics != null){
                mAdapter.getTopics().addAll(topics);
            }
        }else {
            mAdapter.setTopics(topics);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * isSelected is the state that is wanted, not the current one. For example, a counter showing
     * "12" and not selected sends true; a true reply selects it and shows "13". Undoing from "13"
     * gives "12".
     */
    public void agree(String topicId, final boolean isSelected, final TextView tv) {
        final Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // Only a true result changes the view. False or an error leaves the selected state
                // and the count as they were; an error shows its message.
                if(aBoolean){
                    // The branch below reads the state that was just set, so it adds one on select
                    // and takes one away on deselect.
                    tv.setSelected(isSelected);
                    String numberStr = tv.getText().toString().trim();
                    int num;
                    if(tv.isSelected()){
                        num = TopicUtil.parseCount(numberStr);
                        num = num + 1;
                    }else {
                        num = TopicUtil.parseCount(numberStr);
                        num = num - 1;
                    }
                    tv.setText(num + "");
                }
            }
        };
        DataAccessUtil.agree(topicId, isSelected, subscriber);
    }

    /**
     * Failures are ignored. A null or empty reply keeps the pages already shown.
     */
    public void loadBanner() {
        DataAccessUtil.banner(new Subscriber<List<Banner>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<Banner> banners) {
                if(banners != null && banners.size()>0){
                    initBanner(banners);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mCbBanner != null) {
            // Turns to the next page every 3000 ms while the fragment is resumed; onPause stops
            // it.
            mCbBanner.startTurning(3000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mCbBanner != null){
            mCbBanner.stopTurning();
        }
    }
}
