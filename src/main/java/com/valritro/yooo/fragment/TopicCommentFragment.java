/*
 * Lists the comments on one topic, whose id comes from the fragment arguments. initData and
 * refresh both ask for page 1 with up to NUM_PER_PAGE comments. The subscriber hands each result
 * to updateComment, which builds the adapter the first time and swaps its list after that. A like
 * on a comment goes through agree, which changes the view only after the server confirms it.
 */
package com.valritro.yooo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.adapter.TopicCommentAdapter;
import com.valritro.yooo.bean.TopicComment;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.T;
import com.valritro.yooo.utils.TopicUtil;

import java.util.List;

import rx.Subscriber;

public class TopicCommentFragment extends BaseFragment {

  private static final String KEY_TOPIC_ID = "topic_id";
  private View mContentView;

  ListView mListView;
  TextView mEmptyView;

  private TopicCommentAdapter mAdapter;

  private static int NUM_PER_PAGE = 10;
  /**
   * Read in onCreate from the arguments set by newInstance. It stays null when the fragment has no
   * arguments.
   */
  private String mTopicId;

  public TopicCommentFragment() {
    // Required empty public constructor
  }

  /**
   * The id is kept in the arguments Bundle, so onCreate can read it back when the fragment is
   * created again.
   */
  public static TopicCommentFragment newInstance(String topicId) {
    TopicCommentFragment fragment = new TopicCommentFragment();
    Bundle args = new Bundle();
    args.putString(KEY_TOPIC_ID, topicId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mTopicId = getArguments().getString(KEY_TOPIC_ID);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Kept in a field because initViews finds the list and empty view inside it.
    mContentView = inflater.inflate(R.layout.fragment_topic_comment, container, false);
    initViews();
    initData();
    return mContentView;
  }

  @Override public void initViews() {
    mListView = (ListView) mContentView.findViewById(R.id.listView);
    mEmptyView = (TextView) mContentView.findViewById(R.id.emptyView);
    if (mAdapter != null) {
      // A view made again for this fragment shows the comments already loaded.
      mListView.setEmptyView(mEmptyView);
      mListView.setAdapter(mAdapter);
    }
  }

  /**
   * Asks for page 1 again and replaces the shown comments instead of appending to them.
   */
  public void refresh() {
    loadComments(mTopicId, "1", NUM_PER_PAGE + "", false);
  }

  @Override public void initData() {
    loadComments(mTopicId, "1", NUM_PER_PAGE + "", false);
  }

  public void loadComments(String topicId, String page, String num, boolean isLoadMore) {
    // On error the message is shown and the current list stays.
    DataAccessUtil.topicComments(topicId, page, num, new Subscriber<List<TopicComment>>() {
      @Override public void onCompleted() {

      }

      @Override public void onError(Throwable e) {
        T.show(e.getMessage());
        e.printStackTrace();
      }

      @Override public void onNext( List<TopicComment> topicComments) {
        updateComment(topicComments);
      }
    });
  }

  public void updateComment(List<TopicComment> topicComments) {
    // The first result builds the adapter, the listener and the empty view. Later results only
    // swap the list; a view made again gets the adapter in initViews.
    if (mAdapter == null) {
      mAdapter = new TopicCommentAdapter(mContext, topicComments);
      mAdapter.setAgreeClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The comment's like view must carry its id as an Integer under the
          // R.drawable.arrow_normal tag key, or this cast fails. Example: 42 becomes "42".
          String id = (Integer) v.getTag(R.drawable.arrow_normal) + "";
          TextView tv = (TextView) v;
          boolean isAgree = tv.isSelected();
          agree(id, !isAgree, tv);
        }
      });
      mListView.setEmptyView(mEmptyView);
      mListView.setAdapter(mAdapter);
    } else {
      mAdapter.setList(topicComments);
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The selection and count change only on a true reply. Example: "5" becomes "6" on like and "4"
   * on unlike.
   */
  public void agree(String topicId, final boolean isSelected, final TextView tv) {
    Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
      @Override public void onCompleted() {

      }

      @Override public void onError(Throwable e) {
        T.show(e.getMessage());
        e.printStackTrace();
      }

      @Override public void onNext(Boolean aBoolean) {
        if (aBoolean) {
          // 点赞成功
          tv.setSelected(isSelected);
          String s = tv.getText().toString().trim();
          int num = 0;
          if (tv.isSelected()) {
            num = TopicUtil.parseCount(s) + 1;
          } else {
            num = TopicUtil.parseCount(s) - 1;
          }
          tv.setText(num + "");
        }
      }
    };
    DataAccessUtil.agree(topicId, isSelected, subscriber);
  }

}
