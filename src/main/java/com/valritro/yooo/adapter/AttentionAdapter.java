/*
 * Binds topics to attention_item rows that show the first image, the text, and the agree and
 * comment counts. The agree view is selected when isAgreed() is true, and the comment view when
 * getMyComments() is above 0. Agree, comment and row taps are passed on to listeners set from
 * outside. Before that, the count views are tagged with the topic id under Constant.KEY_AGREE and
 * Constant.KEY_COMMENTS, and the row with the Topic itself, so one shared listener can tell which
 * topic was tapped. Tapping the image opens PhotoViewActivity with the topic's image URIs.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.photoView.PhotoViewActivity;
import com.valritro.yooo.utils.TopicUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注适配器
 */
public class AttentionAdapter extends RecyclerView.Adapter<AttentionAdapter.ViewHolder> {
    /**
     * May be null; getItemCount then reports no rows.
     */
    private List<Topic> topics;
    private Context mContext;

    public AttentionAdapter(Context context, List<Topic> topics) {
        this.mContext = context;
        this.topics = topics;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    /**
     * Only swaps the reference, so the caller must notify the adapter to redraw.
     */
    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    private View.OnClickListener mAgreeClickListener;

    public View.OnClickListener getAgreeClickListener() {
        return mAgreeClickListener;
    }

    public void setAgreeClickListener(View.OnClickListener agreeClickListener) {
        mAgreeClickListener = agreeClickListener;
    }

    private View.OnClickListener mCommentClickListener;
    private View.OnClickListener mForwardClickListener;

    public View.OnClickListener getCommentClickListener() {
        return mCommentClickListener;
    }

    public void setCommentClickListener(View.OnClickListener commentClickListener) {
        mCommentClickListener = commentClickListener;
    }

    public View.OnClickListener getForwardClickListener() {
        return mForwardClickListener;
    }

    public void setForwardClickListener(View.OnClickListener forwardClickListener) {
        mForwardClickListener = forwardClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attention_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is always below getItemCount, so topics is non-null here.
        final Topic topic = topics.get(position);
        List<ImageDetail> images = topic.getImages();
        // Only the first image is shown; with no images the recycled view's load and picture are
        // cleared.
        if (images != null && images.size() > 0) {
            // Loads go through the application context, so they are not tied to the lifecycle of
            // the hosting activity.
            Glide.with(YoooApplication.getInstance()).load(images.get(0).getUrl()).into(holder.ivImage);
        } else {
            Glide.clear(holder.ivImage);
        }
        holder.tvContent.setText(topic.getContent());
        holder.tvAgree.setText(topic.getAgrees() + "");
        // Both branches are needed because a recycled view keeps the selection from the topic it
        // showed before.
        if (topic.isAgreed()) {
            holder.tvAgree.setSelected(true);
        } else {
            holder.tvAgree.setSelected(false);
        }
        // The listener receives only the view, so the topic id travels as a keyed tag that the
        // listener can read back.
        holder.tvAgree.setTag(Constant.KEY_AGREE, topic.getId());
        holder.tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at click time, so a listener set after binding still applies;
                // with none set, the tap is ignored.
                if (mAgreeClickListener != null) {
                    mAgreeClickListener.onClick(view);
                }
            }
        });
        holder.tvMessage.setText(topic.getComments() + "");
        int myComments = topic.getMyComments();
        if (myComments > 0) {
            holder.tvMessage.setSelected(true);
        } else {
            holder.tvMessage.setSelected(false);
        }
        holder.tvMessage.setTag(Constant.KEY_COMMENTS, topic.getId());
        holder.tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCommentClickListener != null) {
                    mCommentClickListener.onClick(view);
                }
            }
        });

        holder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All of the topic's images are passed on, although the row shows only the first.
                ArrayList<Uri> uris = TopicUtil.getImageUris(topic);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("images", uris);
                Intent intent = new Intent(mContext, PhotoViewActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClick(view);
                }
            }
        });
        // Lets the item listener get the Topic back with view.getTag().
        holder.itemView.setTag(topic);

    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0.
        return topics != null && topics.size() > 0 ? topics.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvContent;
        TextView tvAgree;
        TextView tvMessage;
        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            this.itemView = itemView;
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            tvAgree = (TextView) itemView.findViewById(R.id.tv_agree);
            tvMessage = (TextView) itemView.findViewById(R.id.tv_comment);
        }
    }

    private View.OnClickListener mItemClickListener;

    public void setOnItemClickListener(View.OnClickListener listener) {
        mItemClickListener = listener;
    }
}
