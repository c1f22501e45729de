/*
 * Shows friends as friend_item rows with a round avatar and a nickname. A row tap does not
 * navigate by itself. It calls the OnClickListener set from outside, passing the tapped view and
 * that row's Friend, and does nothing if no listener is set.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.bean.Friend;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * 好友适配器
 */
public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder> {

    private Context mContext;
    private List<Friend> mList;

    public FriendAdapter(Context context, List<Friend> list) {
        mContext = context;
        mList = list;
    }

    public List<Friend> getList() {
        return mList;
    }

    /**
     * Swaps the reference only; no redraw is triggered.
     */
    public void setList(List<Friend> list) {
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friend_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Friend friend = mList.get(position);
        // The avatar string gets a fixed query suffix and the image is cropped to a circle.
        // error_dog is shown while it loads and if it fails.
        Glide.with(YoooApplication.getInstance())
                .load(friend.getAvatar() + "?imageView2/2/w/200")
                .placeholder(R.drawable.error_dog).error(R.drawable.error_dog)
                .bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance()))
                .into(holder.ivAvatar);

        holder.tvNickName.setText(friend.getNickname());

        // friend is final, so each handler captures its own row's Friend; rebinding a recycled
        // holder installs a new handler.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(view, friend);
                }
            }
        });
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

        public ViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            this.itemView = itemView;
            tvNickName = (TextView) itemView.findViewById(R.id.tv_nick_name);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
        }
    }

    private OnClickListener mOnClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Lets the host decide what a friend tap does, receiving the tapped view and the Friend bound
     * to that row.
     */
    public interface OnClickListener {
        void onItemClick(View view, Friend friend);
    }
}
