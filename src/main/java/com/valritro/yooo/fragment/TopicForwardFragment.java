/*
 * Lists the forwards of one topic, whose id comes from the fragment arguments. It reuses the
 * comment list layout. initData and refresh both ask for page 1 with 10 forwards, and each result
 * goes to updateTopics. That method builds the adapter the first time and swaps its list after
 * that.
 */
package com.valritro.yooo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.adapter.TopicForwardAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;

public class TopicForwardFragment extends BaseFragment {

    private static final String KEY_TOPIC_ID = "topic_id";
    private View mContentView;

    ListView mListView;
    TextView mEmptyView;

    private TopicForwardAdapter mAdapter;
    /**
     * Read in onCreate from the arguments set by newInstance. It stays null when the fragment has
     * no arguments.
     */
    private String mTopicId;

    public TopicForwardFragment() {
        // Required empty public constructor
    }

    public static TopicForwardFragment newInstance(String topicId) {
        TopicForwardFragment fragment = new TopicForwardFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TOPIC_ID, topicId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTopicId = getArguments().getString(KEY_TOPIC_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the comment layout, so that layout's listView and emptyView ids must stay as they
        // are.
        mContentView = inflater.inflate(R.layout.fragment_topic_comment, container, false);
        initViews();
        initData();
        return mContentView;
    }

    @Override
    public void initViews() {
        mListView = (ListView) mContentView.findViewById(R.id.listView);
        mEmptyView = (TextView) mContentView.findViewById(R.id.emptyView);
        if (mAdapter != null) {
            // A view made again for this fragment shows the forwards already loaded.
            mListView.setEmptyView(mEmptyView);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void initData() {
        // Page and size are fixed strings here: page "1" with 10 forwards.
        loadTopics(mTopicId, "1", "10", false);
    }

    public void refresh() {
        // Asks for the same first page and replaces the shown forwards.
        loadTopics(mTopicId, "1", "10", false);
    }

    public void loadTopics(String topicId, String page, String num, boolean isLoadMore) {
        // On error the message is shown and the current list stays.
        DataAccessUtil.forwards(topicId, page, num, new Subscriber<List<Topic>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onNext(List<Topic> topics) {
                updateTopics(topics);
            }
        });
    }

    public void updateTopics(List<Topic> topics) {
        // The adapter and empty view are set once per view (see initViews). Later results only swap
        // the list.
        if (mAdapter == null) {
            mAdapter = new TopicForwardAdapter(mContext, topics);
            mListView.setEmptyView(mEmptyView);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setList(topics);
            mAdapter.notifyDataSetChanged();
        }
    }

}
