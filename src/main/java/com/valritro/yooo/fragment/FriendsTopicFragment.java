/*
 * Shows a paged, pull-to-refresh list of topics fetched with DataAccessUtil.friendsTopics, and
 * lets the user open, agree with, comment on, forward, follow or report each one. The
 * XRecyclerView loading listener drives paging through the page field. Refresh resets it to 1 and
 * replaces the adapter's list, load-more increments it and appends, and a failed load-more steps
 * it back. The adapter and its click listeners are built on the first result and kept for any
 * later view of this fragment. Comment and agree results update the tapped TextView in place
 * rather than reloading the list.
 */
package com.valritro.yooo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.activity.ForwardActivity;
import com.valritro.yooo.activity.PublishCommentActivity;
import com.valritro.yooo.activity.ReportTopicActivity;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.adapter.TopicAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.TopicUtil;
import com.valritro.yooo.utils.PopupUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;

public class FriendsTopicFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code for the comment screen. This fragment's onActivityResult reacts to this code
     * only, so results from the detail and forward screens, started with the two codes below,
     * change nothing here.
     */
    private static final int REQUEST_COMMENT = 666;
    /**
     * The page size that loadFriendsTopics sends and that onNext checks to turn load-more on or off.
     */
    private static int NUM_PER_PAGE = 10;
    private static final int REQUEST_TOPIC_DETAIL = 1011;
    private static final int REQUEST_TOPIC_FORWARD = 1012;
    private String mParam1;
    private String mParam2;
    private View mContentView;
    XRecyclerView mXRecyclerView;
    private TopicAdapter mAdapter;
    /**
     * Counter TextView from the last comment or forward tap. It is kept while the started screen
     * is open so onActivityResult can raise its number, and it stays null until one of those taps.
     */
    private TextView mTvCurrentComment;
    /**
     * 1-based number of the page last requested. After a refresh and two load-mores it is 3. If
     * the second load-more fails it drops back to 2, so the next load-more asks for page 3 again.
     */
    private int page = 1;

    public FriendsTopicFragment() {
    }

    /**
     * Both strings go into the argument bundle, so onCreate can read them back even when the
     * system recreates the fragment.
     */
    public static FriendsTopicFragment newInstance(String param1, String param2) {
        FriendsTopicFragment fragment = new FriendsTopicFragment();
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
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.common_x_recycler_view, container, false);
        // initViews must run before initData, because initData uses mXRecyclerView and initViews
        // is where that view is looked up.
        initViews();
        initData();
        return mContentView;
    }

    /**
     * Runs for each new view: it sets a vertical LinearLayoutManager, the progress styles and
     * arrow, and a loading listener that turns pull-down and scroll-to-end into loadFriendsTopics
     * calls.
     */
    private void initXRecyclerViewData(){
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        mXRecyclerView.setLayoutManager(mLayoutManager);
        if(mAdapter != null){
            // A view made again for this fragment shows the topics already loaded.
            mXRecyclerView.setAdapter(mAdapter);
        }
        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page = 1;
                // Page number and size are sent as strings, and isLoadMore false makes the reply
                // replace the list.
                loadFriendsTopics(page+"", NUM_PER_PAGE + "", false);
            }

            @Override
            public void onLoadMore() {
                // Incremented before the request so the call asks for the next page; onError
                // undoes this if the request fails.
                page++;
                loadFriendsTopics(page+"", NUM_PER_PAGE + "", true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every condition is needed. A cancelled comment screen, any other request code, or no
        // remembered view leaves the counter alone.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_COMMENT && mTvCurrentComment != null){
            mTvCurrentComment.setSelected(true);
            String currentNum = mTvCurrentComment.getText().toString().trim();
            // The view's count, such as "12", becomes "13"; the word "评论" counts as 0.
            int num = TopicUtil.parseCount(currentNum);
            mTvCurrentComment.setText((++num) + "");
        }
    }

    @Override
    public void initViews() {
        mXRecyclerView = (XRecyclerView) mContentView.findViewById(R.id.xRecyclerView);
    }

    @Override
    public void initData() {
        initXRecyclerViewData();
        // Called after initXRecyclerViewData, so the loading listener is already set when
        // refreshing is switched on; loadFriendsTopics is reached only through that listener.
        mXRecyclerView.setRefreshing(true);
    }

    /**
     * Requests one page and routes the reply. onNext decides whether load-more stays available and
     * passes the list to updateRecyclerView, while onCompleted stops the indicator chosen by
     * isLoadMore. isLoadMore is final so the anonymous subscriber can read it.
     */
    public void loadFriendsTopics(String page, String pageSize, final boolean isLoadMore){
        DataAccessUtil.friendsTopics(page, pageSize, new Subscriber<List<Topic>>() {
            @Override
            public void onCompleted() {
                if(isLoadMore){
                    mXRecyclerView.loadMoreComplete();
                }else{
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failures stop the same indicator as success does, then show the message as a
                // toast. A failed load-more leaves its page to be asked for again.
                if(isLoadMore){
                    // Qualified with the class name because the page parameter of this method
                    // hides the field.
                    FriendsTopicFragment.this.page--;
                    mXRecyclerView.loadMoreComplete();
                }else{
                    mXRecyclerView.refreshComplete();
                }
                T.show(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onNext(List<Topic> topics) {
                // A short page means there is no more: with 10 per page, a reply of 7 topics turns
                // load-more off and a reply of 10 turns it on. An empty list turns it off, and a
                // null reply turns it on.
                if(topics != null && topics.size() < NUM_PER_PAGE){
                    mXRecyclerView.setLoadingMoreEnabled(false);
                }else{
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                updateRecyclerView(topics, isLoadMore);
            }
        });
    }

    /**
     * Builds the adapter and all its item listeners only on the first call. It then appends
     * (load-more) or replaces (refresh) the topics and redraws the list.
     */
    private void updateRecyclerView(List<Topic> topics, boolean isLoadMore){
        if(mAdapter == null){
            mAdapter = new TopicAdapter(mContext, topics);
            mXRecyclerView.setAdapter(mAdapter);
            mAdapter.setShowOriginal(true);
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's Topic comes from the view's plain tag, not a keyed one, and goes
                    // to the detail screen as a Serializable under "topic".
                    Topic topic = (Topic) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    Intent intent = new Intent(mContext, TopicDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mAdapter.setAgreeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Topic ids are stored under the Constant.KEY_TOPIC_ID_INT tag key. The Topic
                    // object for forwarding is stored under Constant.KEY_TOPIC_INT.
                    String topicId = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
                    TextView tv = (TextView) v;
                    // The requested state is the opposite of the current selection, so tapping a
                    // selected button asks to undo the agree.
                    boolean isSelected = tv.isSelected();
                    agree(topicId, !isSelected, tv);
                }
            });
            mAdapter.setCommentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String topicId = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
                    TextView tv = (TextView) v;
                    // Remembered so onActivityResult can raise this button's count once the
                    // comment screen returns RESULT_OK.
                    mTvCurrentComment = tv;
                    Intent intent = new Intent(mContext, PublishCommentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("topic_id", topicId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });
            mAdapter.setForwardClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Topic topic = (Topic) v.getTag(Constant.KEY_TOPIC_INT);
                    TextView tv = (TextView) v;
                    mTvCurrentComment = tv;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    // An already forwarded topic opens its detail screen instead of the forward
                    // screen. Both screens get the same Topic bundle but different request codes.
                    if(topic.isForwarded()){
                        Intent intent = new Intent(mContext, TopicDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
                    }else{
                        Intent intent = new Intent(mContext, ForwardActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_TOPIC_FORWARD);
                    }
                }
            });
            mAdapter.setDownArrowClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String topicId = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
                    showSelectPopup(topicId);
                }
            });
        }
        if(isLoadMore){
            // Load-more appends to the adapter's own list, while refresh replaces that list. A null
            // page, which follows a refused request, adds nothing.
            if(topics != null){
                mAdapter.getTopics().addAll(topics);
            }
        }else {
            mAdapter.setTopics(topics);
        }
        // Redraws every row in both cases, because the adapter is not told which rows changed.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Offers two choices for one topic. The first follows it through attention, and the second
     * opens the report screen with the id under "topic_id".
     */
    private void showSelectPopup(final String topicId){
        PopupUtil.showSelectPopup(getActivity(), "关注", "举报", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attention(topicId);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ReportTopicActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("topic_id", topicId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends a follow request for the topic. A true reply shows a confirmation, a false reply shows
     * nothing, and an error shows its message.
     */
    public void attention(String topicId){
        DataAccessUtil.attentionTopic(topicId, new Subscriber<Boolean>() {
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

    /**
     * isSelected is the requested agree state. On a true response the view takes that state and
     * the count moves by one, for example "5" becomes "6" on agree and "4" on undo. Errors leave
     * the view unchanged and show their message.
     */
    public void agree(String topicId, final boolean isSelected, final TextView tv){
        Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if(aBoolean){
                    tv.setSelected(isSelected);
                    String currentNum = tv.getText().toString().trim();
                    int num;
                    // Reads back the state set just above, so it equals isSelected and decides
                    // whether the count goes up or down.
                    if(tv.isSelected()) {
                        num = TopicUtil.parseCount(currentNum) + 1;
                    } else {
                        num = TopicUtil.parseCount(currentNum) - 1;
                    }
                    tv.setText(num + "");
                }
            }
        };
        // The view changes only inside onNext, after the server answers, so a tap shows nothing
        // until the reply arrives.
        DataAccessUtil.agree(topicId, isSelected, subscriber);
    }
}
