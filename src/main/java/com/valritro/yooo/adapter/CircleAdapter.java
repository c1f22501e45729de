/*
 * Holds a list of TopicComment objects and inflates a circle_item row for each one. Each row's
 * holder caches the avatar, nickname, date and content views. The row count follows the list, and
 * an agree listener and an item listener can be stored through setters.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.bean.TopicComment;

import java.util.List;

/**
 * 话题评论列表适配器
 */
public class CircleAdapter extends RecyclerView.Adapter<CircleAdapter.ViewHolder> {
    private Context mContext;
    /**
     * May be null. setList only swaps the reference, so the caller notifies the adapter
     * afterwards.
     */
    private List<TopicComment> mList;

    public CircleAdapter(Context context, List<TopicComment> comments) {
        mContext = context;
        mList = comments;
    }

    public List<TopicComment> getList() {
        return mList;
    }

    public void setList(List<TopicComment> list) {
        mList = list;
    }

    private View.OnClickListener mAgreeClickListener;

    public View.OnClickListener getAgreeClickListener() {
        return mAgreeClickListener;
    }

    public void setAgreeClickListener(View.OnClickListener agreeClickListener) {
        mAgreeClickListener = agreeClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0 rows.
        return mList != null && mList.size() > 0 ? mList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView ivAvatar;
        TextView tvNickName;
        TextView tvDate;
        TextView tvContent;

        public ViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        /**
         * Looks up the row views once per holder, so binding does not need to search the layout
         * again.
         */
        private void initView(View itemView) {
            this.itemView = itemView;
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tvNickName = (TextView) itemView.findViewById(R.id.tv_nick_name);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }

    private View.OnClickListener mItemClickListener;

    public void setOnItemClickListener(View.OnClickListener listener) {
        mItemClickListener = listener;
    }

    private View.OnClickListener mCommentClickListener;
    private View.OnClickListener mForwardClickListener;
}
