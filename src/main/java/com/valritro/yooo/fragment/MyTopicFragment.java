/*
 * Shows a paged, pull-to-refresh list of topics, fetched through DataAccessUtil.myTopics when the
 * fragment's type argument is 1 and through topicFavourites for any other value. Refresh and
 * load-more both call loadTopics with the shared page counter. Its subscriber ends the matching
 * spinner, switches further loading on or off by page size, and passes the rows to
 * updateRecyclerView, which builds the adapter once and then replaces or appends rows. Row buttons
 * open detail, comment or forward screens, toggle agreement, or offer unfollow and delete, and a
 * successful unfollow or delete starts a fresh refresh.
 */
package com.valritro.yooo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.activity.ForwardActivity;
import com.valritro.yooo.activity.PublishCommentActivity;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.adapter.TopicAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.dialog.BottomSelectDialog;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.TopicUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;

/**
 * 我的话题
 * 1 我的话题
 * 2：收藏的话题
 */
public class MyTopicFragment extends BaseFragment {
    /**
     * Argument key for the list type; onCreate reads it back with 1 as the default.
     */
    private static final String KEY_MY_TOPIC_TYPE = "type";
    private final int REQUEST_COMMENT=888;
    /**
     * Set by the comment and forward listeners to the button last tapped.
     */
    private TextView mTvCurrentComment;
    /**
     * Request code for the detail screen; a RESULT_OK answer with this code makes onActivityResult
     * start a refresh.
     */
    private static final int REQUEST_TOPIC_DETAIL=1024;

    private String mParam1;
    private String mParam2;

    private TopicAdapter mAdapter;
    /**
     * Page size sent with every request; a page with fewer rows than this turns load-more off.
     */
    private static int NUM_PER_PAGE=10;
    /**
     * One-based page counter shared by the loading listener and loadTopics' error path, so it must
     * move in step with each request.
     */
    private int page=1;

    XRecyclerView mXRecyclerView;
    LinearLayout mEmptyView;
    /**
     * 1 selects the myTopics request; any other value selects topicFavourites.
     */
    private int mType=1;
    private View mContentView;


    /**
     * The type travels in the argument bundle rather than a field, so Android hands it back when
     * it recreates the fragment.
     */
    public static MyTopicFragment newInstance(int type) {
        MyTopicFragment fragment = new MyTopicFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MY_TOPIC_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public MyTopicFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mType keeps its default of 1.
        if (getArguments() != null) {
            mType = getArguments().getInt(KEY_MY_TOPIC_TYPE,1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail page answers OK only when it deleted the topic, so the list is reloaded.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TOPIC_DETAIL) {
            // Uses the same call that initData uses for the first load, so the list is requested
            // again from page 1.
            mXRecyclerView.setRefreshing(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_my_topic, container, false);

        // initViews must run first because initXRecyclerView and initData use the views it looks
        // up.
        initViews();
        initData();

        return mContentView;
    }

    @Override
    public void initViews() {
        mXRecyclerView=(XRecyclerView)mContentView.findViewById(R.id.xRecyclerView);
        mEmptyView=(LinearLayout)mContentView.findViewById(R.id.emptyView);
    }

    @Override
    public void initData() {
        initXRecyclerView();
        // Starts the first load as a refresh, so the first page replaces any rows already in the
        // adapter.
        mXRecyclerView.setRefreshing(true);
    }

    private void initXRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mXRecyclerView.setLayoutManager(layoutManager);
        // The empty view is shown in place of the list whenever the adapter holds no rows.
        mXRecyclerView.setEmptyView(mEmptyView);
        if (mAdapter != null) {
            // A view made again for this fragment shows the topics already loaded.
            mXRecyclerView.setAdapter(mAdapter);
        }

        mXRecyclerView.setRefreshProgressStyle(22);
        mXRecyclerView.setLoadingMoreProgressStyle(7);
        mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // Load-more starts enabled; each onNext then switches it on or off by the size of the page
        // received.
        mXRecyclerView.setLoadingMoreEnabled(true);

        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page=1;
                // A refresh always restarts from page 1.
                loadTopics(page+"", NUM_PER_PAGE + "",false);
            }

            @Override
            public void onLoadMore() {
                // The counter advances before the request, so a failed load-more must step it
                // back, which onError does.
                page++;
                loadTopics(page+"", NUM_PER_PAGE + "",true);
            }
        });
    }

    /**
     * 加载话题
     */
    public void loadTopics(String page,String pageSize,final boolean isLoadMore){
        // Each request gets its own subscriber, and isLoadMore decides which spinner it closes in
        // both onCompleted and onError, so neither spinner is left running.
        Subscriber<List<Topic>> subscriber=new Subscriber<List<Topic>>() {
            @Override
            public void onCompleted() {
                if (isLoadMore){
                    mXRecyclerView.loadMoreComplete();
                }else{
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                T.show(e.getMessage());
                if (isLoadMore){
                    // The failed page is asked for again by the next load-more.
                    MyTopicFragment.this.page--;
                    mXRecyclerView.loadMoreComplete();
                }else{
                    mXRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onNext(List<Topic> topics) {
                // With NUM_PER_PAGE 10, a page of 7 rows turns load-more off, while a full page of
                // 10 keeps it on even if nothing follows. A null list also keeps it on.
                if (topics != null&& topics.size() < NUM_PER_PAGE){
                    mXRecyclerView.setLoadingMoreEnabled(false);
                }else{
                    mXRecyclerView.setLoadingMoreEnabled(true);
                }
                updateRecyclerView(topics,isLoadMore);
            }
        };

        // Both branches use the same page, page size and subscriber, so paging works the same way
        // for either list.
        if (mType ==1){
            DataAccessUtil.myTopics(page,pageSize,subscriber);
        }else{
            DataAccessUtil.topicFavourites(page,pageSize,subscriber);
        }
    }

    /**
     * Builds the adapter and wires its listeners only on the first call; later calls reuse the
     * same adapter and listeners and change only its rows.
     */
    private void updateRecyclerView(List<Topic> topics,boolean isLoadMore) {
        if (mAdapter == null) {
            mAdapter = new TopicAdapter(mContext,topics);
            mXRecyclerView.setAdapter(mAdapter);

            //初始化监听器
            mAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole row carries its Topic as the default tag, which the detail screen
                    // receives as the serializable extra "topic".
                    Topic topic=(Topic)view.getTag();
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("topic",topic);
                    Intent intent = new Intent(mContext, TopicDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,REQUEST_TOPIC_DETAIL);
                }
            });

            //点赞
            mAdapter.setAgreeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Item views carry the topic id under the Constant.KEY_TOPIC_ID_INT tag key.
                    String id= (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    // The agree button is a TextView whose selected state shows the current
                    // agreement and whose text is the count.
                    TextView tv=(TextView) view;
                    boolean isAgree=tv.isSelected();
                    // Asks the server for the opposite of the current state; the view itself
                    // changes only in agree's onNext.
                    agree(id,!isAgree, tv);
                }
            });

            //评论
            mAdapter.setCommentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id= (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    // PublishCommentActivity gets only the topic id, under the key "topic_id".
                    mTvCurrentComment=(TextView) view;
                    Intent intent = new Intent(mContext, PublishCommentActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("topic_id",id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,REQUEST_COMMENT);
                }
            });

            //转发
            mAdapter.setForwardClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The forward button carries the full Topic under a second tag key, not only
                    // its id.
                    Topic topic= (Topic) view.getTag(Constant.KEY_TOPIC_INT);
                    mTvCurrentComment=(TextView) view;
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("topic",topic);

                    Intent intent = new Intent(mContext, ForwardActivity.class);
                    intent.putExtras(bundle);
                    // Started without a request code, so nothing in this fragment reacts when the
                    // forward screen closes.
                    startActivity(intent);
                }
            });

            //下箭头，弹出取消关注或删除的选择框
            mAdapter.setDownArrowClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arrow passes only the topic id, so the dialog's actions work by id
                    // alone.
                    String id= (String) view.getTag(Constant.KEY_TOPIC_ID_INT);
                    showSelectDialog(id);
                }
            });
        }

        // Load-more appends only non-empty pages, but a refresh always replaces the rows, even
        // with a null or empty list.
        if (isLoadMore) {
            if (topics != null && topics.size() > 0) {
                mAdapter.getTopics().addAll(topics);
            }
        } else {
            mAdapter.setTopics(topics);
        }
        // Redraws every row, whether the rows were appended or replaced.
        mAdapter.notifyDataSetChanged();
    }



    /**
     * 同意或者取消同意
     */
    public void agree(String topicId, final boolean isSelected,final TextView tv){
        // Only onNext changes the view; onCompleted does nothing and onError only shows the
        // message.
        Subscriber<Boolean> subscriber=new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean){
                    // The selection and count change only after the server returns true, so a
                    // failed call leaves the view as it was and shows its message.
                    tv.setSelected(isSelected);
                    String s=tv.getText().toString().trim();
                    int num=0;
                    if (tv.isSelected()){
                        // The label's count (a word counts as 0) goes up by one when newly
                        // selected and down by one when unselected; for example "12" becomes "13".
                        num=TopicUtil.parseCount(s)+1;
                    }else{
                        num=TopicUtil.parseCount(s)-1;
                    }
                    tv.setText(num+"");
                }
            }
        };

        // isSelected is the requested new state and is applied to tv in onNext only when the
        // server returns true.
        DataAccessUtil.agree(topicId,isSelected,subscriber);
    }

    /**
     * 根据话题Id返回指定的话题
     * @param topicList
     * @param id
     * @return
     */
    private Topic getTopicById(List<Topic> topicList, String id) {
        if (topicList!=null&&topicList.size()>0){
            for (int i=0;i<topicList.size();i++){
                // TextUtils.equals treats two nulls as equal, so a null id matches a topic whose
                // id is also null. The first match in list order is returned.
                if (TextUtils.equals(id,topicList.get(i).getId())){
                    return topicList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 选择取消关注或删除话题
     */
    private void showSelectDialog(final String topicId){
        // The three labels map in order to the first, second and third click callbacks.
        BottomSelectDialog bottomSelectDialog=BottomSelectDialog.newInstance("取消关注","删除","取消");
        bottomSelectDialog.setOnItemClickListener(new BottomSelectDialog.OnItemClickListener() {
            @Override
            public void onFirstClickListener(View view) {
                cancelAttentionTopic(topicId);
            }

            @Override
            public void onSecondClickListener(View view) {
                deleteTopic(topicId);
            }

            @Override
            public void onThirdClickListener(View view) {
            }
        });
        // Shown through the fragment manager with no tag.
        bottomSelectDialog.show(getFragmentManager(),null);
    }

    /**
     * 取消关注话题
     */
    public void cancelAttentionTopic(String topicId){
        // A false result does nothing, and onCompleted is empty, so only onNext and onError give
        // feedback.
        DataAccessUtil.cancelAttentionTopic(topicId,new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // A toast appears only when the server returns true, and the list is reloaded so a
                // topic no longer followed leaves it; errors show their message.
                if (aBoolean){
                    T.show("已取消");
                    mXRecyclerView.setRefreshing(true);
                }
            }
        });
    }

    /**
     * 删除话题
     */
    public void deleteTopic(String topicId){
        // As with unfollowing, a false result leaves the list unchanged and shows nothing.
        DataAccessUtil.deleteTopic(topicId,new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // The toast confirms the delete, and the list is reloaded so the topic leaves it.
                if (aBoolean){
                    T.show("已删除");
                    mXRecyclerView.setRefreshing(true);
                }
            }
        });
    }
}
