// Stand-in for the XRecyclerView library (com.jcodecraeer:xrecyclerview, <=1.3.0 API; not served by any registry):
// a RecyclerView that wraps the app's adapter with a pull-down refresh row, header rows and a load-more footer,
// calls LoadingListener on pull/refresh and on reaching the end, and toggles an empty view.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class XRecyclerView extends RecyclerView {
    private static final int TYPE_REFRESH = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;
    private static final int TYPE_HEADER = Integer.MIN_VALUE + 2;

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<View> mHeaderViews = new ArrayList<>();
    private final WrapAdapter mWrapAdapter = new WrapAdapter();
    private final LinearLayout mRefreshView;
    private final ImageView mArrowView;
    private final ProgressBar mRefreshProgress;
    private final TextView mRefreshText;
    private final LinearLayout mFooterView;
    private final int mRefreshHeight;
    private int mPullHeight;
    private Adapter mAdapter;
    private View mEmptyView;
    private LoadingListener mLoadingListener;
    private boolean mRefreshing;
    private boolean mLoadingMore;
    private boolean mLoadingMoreEnabled = true;
    private float mLastY = -1;

    /**
     * Only onChanged is passed on: range calls such as notifyItemInserted on the app's adapter
     * reach neither the wrapping adapter nor the empty view, whereas the library's observer
     * forwards those too.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            mWrapAdapter.notifyDataSetChanged();
            checkEmpty();
        }
    };

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mArrowView = new ImageView(context);
        mRefreshProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mRefreshProgress.setVisibility(GONE);
        mRefreshText = new TextView(context);
        mRefreshText.setText("下拉刷新");
        mRefreshView = row(mArrowView, mRefreshProgress, mRefreshText);
        TextView footerText = new TextView(context);
        footerText.setText("正在加载...");
        mFooterView = row(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall), footerText);
        super.setAdapter(mWrapAdapter);
    }

    private LinearLayout row(View... children) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (View child : children) {
            child.setPadding(pad, 0, pad, 0);
            row.addView(child);
        }
        return row;
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        mWrapAdapter.notifyDataSetChanged();
        checkEmpty();
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        mWrapAdapter.notifyDataSetChanged();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    public void setArrowImageView(int resId) {
        mArrowView.setImageResource(resId);
    }

    public void setRefreshProgressStyle(int style) {
        // every style is drawn with the platform's small spinner here
    }

    public void setLoadingMoreProgressStyle(int style) {
        // every style is drawn with the platform's small spinner here
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        mLoadingMoreEnabled = enabled;
        if (!enabled) {
            setRowHeight(mFooterView, 0);
        }
    }

    /** true shows the refresh row and calls onRefresh() at once (only with a listener set). */
    public void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            refreshComplete();
        } else if (mLoadingListener != null) {
            startRefresh();
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        mArrowView.setVisibility(GONE);
        mRefreshProgress.setVisibility(VISIBLE);
        mRefreshText.setText("正在刷新...");
        mPullHeight = mRefreshHeight;
        setRowHeight(mRefreshView, mPullHeight);
        mLoadingListener.onRefresh();
    }

    public void refreshComplete() {
        // Unlike the library, which resets its header on whatever thread calls it, a call from
        // another thread is posted to the main looper and returns at once, so the row closes a
        // little later.
        if (postIfWorker(new Runnable() {
            @Override
            public void run() {
                refreshComplete();
            }
        })) {
            return;
        }
        mRefreshing = false;
        mRefreshProgress.setVisibility(GONE);
        mArrowView.setVisibility(VISIBLE);
        mRefreshText.setText("下拉刷新");
        mPullHeight = 0;
        setRowHeight(mRefreshView, 0);
        checkEmpty();
    }

    public void loadMoreComplete() {
        if (postIfWorker(new Runnable() {
            @Override
            public void run() {
                loadMoreComplete();
            }
        })) {
            return;
        }
        mLoadingMore = false;
        setRowHeight(mFooterView, 0);
    }

    /** Callers' onError may run on a worker thread: views are only touched on the main thread. */
    private boolean postIfWorker(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        mMainHandler.post(r);
        return true;
    }

    private void setRowHeight(View row, int height) {
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            row.setLayoutParams(lp);
        }
    }

    private void checkEmpty() {
        if (mEmptyView == null) {
            return;
        }
        boolean empty = mAdapter == null || mAdapter.getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mLastY == -1) {
            mLastY = e.getRawY();
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getRawY() - mLastY;
                mLastY = e.getRawY();
                if (mLoadingListener != null && !mRefreshing && isAtTop() && (dy > 0 || mPullHeight > 0)) {
                    // the refresh row grows with half the drag distance
                    mPullHeight = Math.max(0, mPullHeight + (int) (dy / 2));
                    setRowHeight(mRefreshView, mPullHeight);
                    mRefreshText.setText(mPullHeight >= mRefreshHeight ? "释放立即刷新" : "下拉刷新");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (!mRefreshing && mPullHeight > 0) {
                    if (mPullHeight >= mRefreshHeight && mLoadingListener != null) {
                        startRefresh();
                    } else {
                        mPullHeight = 0;
                        setRowHeight(mRefreshView, 0);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    /** the refresh row (position 0) is laid out at the top */
    private boolean isAtTop() {
        return mRefreshView.getParent() != null && mRefreshView.getTop() >= 0;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LayoutManager lm = getLayoutManager();
        if (state != SCROLL_STATE_IDLE || mLoadingListener == null || !mLoadingMoreEnabled || mLoadingMore
                || mRefreshing || lm == null) {
            return;
        }
        int last = -1;
        if (lm instanceof StaggeredGridLayoutManager) {
            for (int p : ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null)) {
                last = Math.max(last, p);
            }
        } else if (lm instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        // the last app row (the footer after it may have no height) is shown and the list is longer than the screen
        if (last >= mWrapAdapter.getItemCount() - 2 && lm.getChildCount() < lm.getItemCount()) {
            mLoadingMore = true;
            setRowHeight(mFooterView, ViewGroup.LayoutParams.WRAP_CONTENT);
            mLoadingListener.onLoadMore();
        }
    }

    /** refresh row, header rows, the app's rows, footer row */
    private class WrapAdapter extends Adapter<ViewHolder> {
        private int dataStart() {
            return 1 + mHeaderViews.size();
        }

        @Override
        public int getItemCount() {
            return dataStart() + (mAdapter == null ? 0 : mAdapter.getItemCount()) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH;
            }
            if (position < dataStart()) {
                return TYPE_HEADER + position - 1;
            }
            if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return mAdapter.getItemViewType(position - dataStart());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (viewType == TYPE_REFRESH) {
                view = mRefreshView;
                height = mPullHeight;
            } else if (viewType == TYPE_FOOTER) {
                view = mFooterView;
                height = mLoadingMore && mLoadingMoreEnabled ? height : 0;
            } else if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + mHeaderViews.size()) {
                view = mHeaderViews.get(viewType - TYPE_HEADER);
            } else {
                return mAdapter.onCreateViewHolder(parent, viewType);
            }
            if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager.LayoutParams lp =
                        new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                lp.setFullSpan(true);
                view.setLayoutParams(lp);
            } else {
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            return new ViewHolder(view) {
            };
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position >= dataStart() && position < getItemCount() - 1) {
                mAdapter.onBindViewHolder(holder, position - dataStart());
            }
        }
    }
}
