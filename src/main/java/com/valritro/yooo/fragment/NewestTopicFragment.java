/*
 * Shows a paged feed of the newest topics in an XRecyclerView, below a header with a search field
 * and six category images. Pull-to-refresh sets the page counter to 1 and load-more raises it by
 * one. Both go through loadNewestTopics, whose subscriber stops the right indicator, decides
 * whether more paging is allowed and passes the list to updateRecyclerView. That method builds the
 * adapter and its click listeners on the first result, then appends or replaces topics on later
 * results. Returning with RESULT_OK from the comment, detail or forward screen starts a refresh,
 * which reloads page 1.
 */
package com.valritro.yooo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.activity.ForwardActivity;
import com.valritro.yooo.activity.HeatSearchActivity;
import com.valritro.yooo.activity.PublishCommentActivity;
import com.valritro.yooo.activity.ReportTopicActivity;
import com.valritro.yooo.activity.TopicCategoryActivity;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.adapter.TopicAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.TopicUtil;
import com.valritro.yooo.utils.PopupUtil;
import com.valritro.yooo.utils.T;

import java.util.List;

import rx.Subscriber;

public class NewestTopicFragment extends BaseFragment {

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  private String mParam1;
  private String mParam2;

  /**
   * Request codes for screens opened for a result. onActivityResult treats all three the same way.
   */
  private final int REQUEST_COMMENT = 888;
  private final static int REQUEST_TOPIC_DETAIL = 1024;
  private final static int REQUEST_TOPIC_FORWARD = 1025;

  XRecyclerView mXRecyclerView;

  /**
   * page is the 1-based page last asked for. Refresh resets it to 1, load-more raises it before
   * the request, and a failed load-more lowers it again.
   */
  private static int NUM_PER_PAGE = 10;
  private int page = 1;

  /**
   * Inflated again on each onCreateView and added as the list header in initXRecyclerView.
   */
  private View mHeadView;
  TextView mTvSearch;
  ImageView mIvCos;
  ImageView mIvZhanHui;
  ImageView mIvDongMan;
  ImageView mIvZhouBian;
  ImageView mIvGame;
  ImageView mIvRiChang;

  private TopicAdapter mAdapter;

  private TextView mTvCurrentComment;

  public NewestTopicFragment() {
    // Required empty public constructor
  }

  public static NewestTopicFragment newInstance(String param1, String param2) {
    NewestTopicFragment fragment = new NewestTopicFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
      mParam2 = getArguments().getString(ARG_PARAM2);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.common_x_recycler_view, container, false);
    mXRecyclerView = (XRecyclerView) contentView.findViewById(R.id.xRecyclerView);
    // Inflated with no parent, so it has no LayoutParams; initXRecyclerView gives it full width
    // before adding it as a header.
    mHeadView = View.inflate(mContext, R.layout.newest_header, null);
    // Order matters: initViews uses mTvSearch, found here in the header, and initData adds
    // mHeadView to the list.
    initHeadView(mHeadView);
    initViews();
    initData();
    return contentView;
  }

  private void initHeadView(View headView) {
    mTvSearch = (TextView) headView.findViewById(R.id.tv_search);
    mIvCos = (ImageView) headView.findViewById(R.id.iv_cos);
    mIvZhanHui = (ImageView) headView.findViewById(R.id.iv_zhan_hui);
    mIvDongMan = (ImageView) headView.findViewById(R.id.iv_dong_man);
    mIvZhouBian = (ImageView) headView.findViewById(R.id.iv_zhou_bian);
    mIvGame = (ImageView) headView.findViewById(R.id.iv_game);
    mIvRiChang = (ImageView) headView.findViewById(R.id.iv_ri_chang);
    // All six images share goCategory, which tells them apart by view id.
    mIvCos.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goCategory(v);
      }
    });
    mIvZhanHui.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goCategory(v);
      }
    });
    mIvDongMan.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goCategory(v);
      }
    });
    mIvZhouBian.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goCategory(v);
      }
    });
    mIvGame.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goCategory(v);
      }
    });
    mIvRiChang.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goCategory(v);
      }
    });
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any other result code, or a cancelled screen, leaves the list as it is.
    if( resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case REQUEST_COMMENT:
        case REQUEST_TOPIC_DETAIL:
        case REQUEST_TOPIC_FORWARD:
          // Starts a refresh through the loading listener, so the feed reloads from page 1 and
          // picks up the new comment, forward or change.
          mXRecyclerView.setRefreshing(true);
          break;
        default:
          break;
      }
    }
  }

  @Override public void initViews() {
    // Opens the search screen without waiting for a result.
    mTvSearch.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(mContext, HeatSearchActivity.class);
        startActivity(intent);
      }
    });
  }

  @Override public void initData() {
    initXRecyclerView();
    // Runs after initXRecyclerView so the loading listener is already set when this first refresh
    // asks for page 1.
    mXRecyclerView.setRefreshing(true);
  }

  private void initXRecyclerView() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mXRecyclerView.setLayoutManager(layoutManager);
    if (mAdapter != null) {
      // A view made again for this fragment shows the topics already loaded.
      mXRecyclerView.setAdapter(mAdapter);
    }
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The layout params set here give the header full width and its own height.
    mHeadView.setLayoutParams(layoutParams);
    mXRecyclerView.addHeaderView(mHeadView);
    mXRecyclerView.setRefreshProgressStyle(22);
    mXRecyclerView.setLoadingMoreProgressStyle(7);
    mXRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
    // Paging starts enabled; onNext turns it off after a short page.
    mXRecyclerView.setLoadingMoreEnabled(true);
    mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
      @Override public void onRefresh() {
        // Example: after pages 1 to 3 have loaded, a pull asks for page "1" with "10" per page and
        // replaces the list.
        page = 1;
        loadNewestTopics(page + "", NUM_PER_PAGE + "", false);
      }

      @Override public void onLoadMore() {
        // Example: from page 1 this asks for "2". If that fails, onError sets page back to 1, so
        // the next load-more asks for "2" again.
        page++;
        loadNewestTopics(page + "", NUM_PER_PAGE + "", true);
      }
    });
  }

  /**
   * page and num go to the server as strings. isLoadMore chooses which indicator to stop and
   * whether results are appended or replace the list.
   */
  public void loadNewestTopics(String page, String num, final boolean isLoadMore) {
    DataAccessUtil.newestTopics(page, num, null, new Subscriber<List<Topic>>() {
      // Ends the indicator after a successful load; onError ends it when the load fails.
      @Override public void onCompleted() {
        if (isLoadMore) {
          mXRecyclerView.loadMoreComplete();
        } else {
          mXRecyclerView.refreshComplete();
        }
      }

      @Override public void onError(Throwable e) {
        e.printStackTrace();
        T.show(e.getMessage());
        if (isLoadMore) {
          // The failed page is asked for again by the next load-more.
          NewestTopicFragment.this.page--;
          mXRecyclerView.loadMoreComplete();
        } else {
          mXRecyclerView.refreshComplete();
        }
      }

      @Override public void onNext( List<Topic> topics) {
        // A short page ends paging. With NUM_PER_PAGE 10, a page of 7 topics turns load-more off
        // and a full page of 10 keeps it on. A null list leaves load-more on.
        if (topics != null && topics.size() < NUM_PER_PAGE) {
          mXRecyclerView.setLoadingMoreEnabled(false);
        } else {
          mXRecyclerView.setLoadingMoreEnabled(true);
        }
        updateRecyclerView(topics, isLoadMore);
      }
    });
  }

  private void updateRecyclerView(List<Topic> topics, boolean isLoadMore) {
    // The adapter and its listeners are made once. Later loads and views made again reuse them.
    if (mAdapter == null) {
      mAdapter = new TopicAdapter(mContext, topics);
      mXRecyclerView.setAdapter(mAdapter);
      // topic点击监听
      mAdapter.setOnItemClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Item views carry their Topic as the plain tag, which is sent to the detail screen as
          // the serializable "topic" extra.
          Topic topic = (Topic) v.getTag();
          Bundle bundle = new Bundle();
          bundle.putSerializable("topic", topic);
          Intent intent = new Intent(mContext, TopicDetailActivity.class);
          intent.putExtras(bundle);
          startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
        }
      });
      // 点赞监听
      mAdapter.setAgreeClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The adapter must store the topic id as a String under the Constant.KEY_TOPIC_ID_INT tag
          // key, or this cast fails.
          String id = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
          TextView tv = (TextView) v;
          // Asks for the opposite of the current selection. The view itself changes only in
          // agree's onNext.
          boolean isAgree = tv.isSelected();
          agree(id, !isAgree, tv);
        }
      });
      // 评论监听
      mAdapter.setCommentClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          String id = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
          // Keeps the tapped view in mTvCurrentComment before the comment screen opens.
          mTvCurrentComment = (TextView) v;
          // topic评论
          Intent intent = new Intent(mContext, PublishCommentActivity.class);
          Bundle bundle = new Bundle();
          bundle.putString("topic_id", id);
          intent.putExtras(bundle);
          startActivityForResult(intent, REQUEST_COMMENT);
        }
      });

      // 转发
      mAdapter.setForwardClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The forward button carries the Topic itself under the Constant.KEY_TOPIC_INT key, not an id.
          Topic topic = (Topic) v.getTag(Constant.KEY_TOPIC_INT);
          mTvCurrentComment = (TextView) v;
          Bundle bundle = new Bundle();
          bundle.putSerializable("topic", topic);
          // A topic that is already forwarded opens its detail screen instead of the forward
          // screen. Either screen returning RESULT_OK refreshes the feed.
          if (topic.isForwarded()) {
            Intent intent = new Intent(mContext, TopicDetailActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
          } else {
            Intent intent = new Intent(mContext, ForwardActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_TOPIC_FORWARD);
          }
        }
      });

      // 下箭头
      mAdapter.setDownArrowClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The popup's actions need only the topic id, taken from the same tag key as the like
          // and comment buttons.
          final String id = (String) v.getTag(Constant.KEY_TOPIC_ID_INT);
          showSelectPopup(id);
        }
      });
    }

    // A load-more that brings topics appends them, and one that brings none keeps the list. A
    // refresh replaces the whole list.
    if (isLoadMore && topics != null && topics.size() > 0) {
      mAdapter.getTopics().addAll(topics);
    } else if (!isLoadMore) {
      mAdapter.setTopics(topics);
    }

    // Runs after every result, including a load-more that brought no topics.
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Sends the new like state for topicId. tv is the like view whose selection and count are
   * updated on success.
   */
  public void agree(String topicId, final boolean isSelected, final TextView tv) {
    Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
      @Override public void onCompleted() {

      }

      @Override public void onError(Throwable e) {
        T.show(e.getMessage());
      }

      @Override public void onNext(Boolean aBoolean) {
        // The view changes only after the server confirms. On error or false, the selection and
        // count stay as they were; an error shows its message.
        if (aBoolean) {
          // 点赞成功
          tv.setSelected(isSelected);
          String s = tv.getText().toString().trim();
          int num = 0;
          if (tv.isSelected()) {
            // A shown word counts as 0. Example: "12" becomes "13" on like and "11"
            // on unlike.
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

  private void showSelectPopup(final String topicId) {
    // The first option follows the topic through attention. The second opens the report screen
    // with the topic id.
    PopupUtil.showSelectPopup(getActivity(), "关注", "举报", new View.OnClickListener() {
      @Override public void onClick(View v) {
        attention(topicId);
      }
    }, new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(mContext, ReportTopicActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("topic_id", topicId);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    });
  }

  /**
   * Follows the topic. Only a true reply shows the success message; false shows nothing, and an
   * error shows its message.
   */
  public void attention(String topicId) {
    DataAccessUtil.attentionTopic(topicId, new Subscriber<Boolean>() {
      @Override public void onCompleted() {

      }

      @Override public void onError(Throwable e) {
        e.printStackTrace();
        T.show(e.getMessage());
      }

      @Override public void onNext(Boolean aBoolean) {
        if (aBoolean) {
          T.show("关注成功");
        }
      }
    });
  }

  /**
   * Maps the tapped image's id to a category label and opens the category screen with it as the
   * "category" extra. An id not listed opens the screen with the initial empty category.
   */
  public void goCategory(View v) {
    String category = "";
    switch (v.getId()) {
      case R.id.iv_cos:
        category = "cos";
        break;
      case R.id.iv_zhan_hui:
        category = "展会";
        break;
      case R.id.iv_dong_man:
        category = "动漫";
        break;
      case R.id.iv_zhou_bian:
        category = "周边";
        break;
      case R.id.iv_game:
        category = "游戏";
        break;
      case R.id.iv_ri_chang:
        category = "日常";
        break;
      default:
        break;
    }

    Bundle bundle = new Bundle();
    bundle.putString("category", category);
    Intent intent = new Intent(mContext, TopicCategoryActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }

}
