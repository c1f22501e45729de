/*
 * Binds a list of Topic objects to feed rows showing the author avatar, name, date, category,
 * tags, text, an image grid and agree, comment and forward buttons. Button taps are not handled
 * here. Each button stores the topic id as a tag, while the forward button and the row itself
 * store the whole Topic, and the click is passed to a listener set from outside, which reads that
 * tag. Avatar taps open UserCenterActivity. For a forwarded topic, the inner block opens
 * TopicDetailActivity for the original.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.Constant;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.activity.UserCenterActivity;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.utils.DateFormatUtil;
import com.valritro.yooo.utils.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.ViewHolder> {
    private List<Topic> topics;
    private Context mContext;
    /**
     * These listeners are set from outside. The bound views call them through wrappers that read
     * these fields at click time, so a listener set after binding still works for rows already on
     * screen.
     */
    private View.OnClickListener mItemClickListener;
    private View.OnClickListener mDownArrowClickListener;
    private View.OnClickListener mAgreeClickListener;
    private View.OnClickListener mCommentClickListener;
    private View.OnClickListener mForwardClickListener;
    /**
     * When this is false, tvOriginal is never touched during binding and keeps whatever visibility
     * the layout or an earlier bind gave it.
     */
    private boolean isShowOriginal = false;

    public TopicAdapter(Context context, List<Topic> topics) {
        this.mContext = context;
        this.topics = topics;
    }

    public void setShowOriginal(boolean isShowOriginal) {
        this.isShowOriginal = isShowOriginal;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public View.OnClickListener getAgreeClickListener() {
        return mAgreeClickListener;
    }

    public void setAgreeClickListener(View.OnClickListener mAgreeClickListener) {
        this.mAgreeClickListener = mAgreeClickListener;
    }

    public View.OnClickListener getCommentClickListener() {
        return mCommentClickListener;
    }

    public void setCommentClickListener(View.OnClickListener mCommentClickListener) {
        this.mCommentClickListener = mCommentClickListener;
    }

    public View.OnClickListener getForwardClickListener() {
        return mForwardClickListener;
    }

    public void setForwardClickListener(View.OnClickListener mForwardClickListener) {
        this.mForwardClickListener = mForwardClickListener;
    }
    public void setDownArrowClickListener(View.OnClickListener listener) {
        this.mDownArrowClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_item, parent, false);
        ViewHolder holder = new ViewHolder(inflate);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Topic topic = topics.get(position);
        //set topic info
        final ImageDetail avatar = topic.getAuthorAvatar();
        // authorUrl stays null when the topic has no avatar. The avatar load below uses the
        // application instance as its Glide context, crops the image to a circle and shows
        // error_dog while loading and on failure.
        String authorUrl = null;
        if(avatar != null){
            authorUrl = avatar.getUrl();
        }
        //load author avatar
        Glide.with(YoooApplication.getInstance()).load(authorUrl + "?imageView2/2/w/200").bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance())).error(R.drawable.error_dog).placeholder(R.drawable.error_dog).into(holder.ivAvatar);


        final long publishTime = topic.getPublishTime();
        // DateFormatUtil turns publishTime into display text and decides the format.
        String date = DateFormatUtil.defaultTime2DateStr(publishTime);

        //set images if has
        initImageRecycler(holder.rvImages, topic);

        holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //goto user center

                User user = new User();
                // Only the author id is filled in, and UserCenterActivity receives this partial
                // User as the "user" parcelable.
                user.setUserId(topic.getAuthorId());

                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                Intent i = new Intent(mContext, UserCenterActivity.class);
                i.putExtras(bundle);
                mContext.startActivity(i);

            }
        });
        holder.tvNickName.setText(topic.getAuthorName());
        holder.tvDate.setText(date);
        final String category = topic.getCategory();
        TopicUtil.setCategoryIcon(holder.tvCategory, category);

        List<String> tags = topic.getTags();
        TopicUtil.setTags(holder.tvTags, tags);

        //init down arrow
        holder.ivDownArrow.setTag(Constant.KEY_TOPIC_ID_INT, topic.getId());
        // The tag set just above, under Constant.KEY_TOPIC_ID_INT, carries the topic id, and that
        // is how mDownArrowClickListener knows which topic was tapped. View.setTag(int, Object)
        // requires that key to be an application resource id.
        holder.ivDownArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDownArrowClickListener != null) {
                    mDownArrowClickListener.onClick(view);
                }
            }
        });
        //is original
        if (isShowOriginal) {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
            // between original and non-original topics.
            holder.tvOriginal.setVisibility(topic.isOriginal() ? View.VISIBLE : View.INVISIBLE);
        }

        //init agree
        int agreesCount = topic.getAgrees();
        // A count of zero or less shows the label "赞" instead of a number, and the selected state
        // marks topics the user has already agreed with.
        holder.tvAgree.setText(agreesCount > 0 ? agreesCount + "" : "赞");
        holder.tvAgree.setSelected(topic.isAgreed());
        holder.tvAgree.setTag(Constant.KEY_TOPIC_ID_INT, topic.getId());
        holder.tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAgreeClickListener != null) {
                    mAgreeClickListener.onClick(view);
                }
            }
        });
        int commentsCount = topic.getComments();
        int myCommentsCount = topic.getMyComments();

        holder.tvComment.setText(commentsCount > 0 ? commentsCount + "" : "评论");
        // The button is selected when the current user has commented at least once, and the text
        // falls back to the label "评论" when the count is not positive.
        holder.tvComment.setSelected(myCommentsCount > 0);
        holder.tvComment.setTag(Constant.KEY_TOPIC_ID_INT, topic.getId());
        holder.tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCommentClickListener != null) {
                    mCommentClickListener.onClick(view);
                }
            }
        });
        int forwardCount = topic.getForwardCount();

        // This uses the same fallback as the other buttons: a forward count of 0 or less shows the
        // label "转发".
        holder.tvForward.setText(forwardCount > 0 ? forwardCount + "" : "转发");
        holder.tvForward.setSelected(topic.isForwarded());
        // Unlike the other buttons, this tag holds the whole Topic and uses the key
        // Constant.KEY_TOPIC_INT.
        holder.tvForward.setTag(Constant.KEY_TOPIC_INT, topic);
        holder.tvForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mForwardClickListener != null) {
                    mForwardClickListener.onClick(view);
                }
            }
        });

        String content = topic.getContent();
        // A forwarded topic shows its forward message above, and shows the original text, prefixed
        // with the original author's name, inside the llForward block.
        if(topic.isForward()){
            //show forwardMessage
            String forwardMessage = topic.getForwardMessage();

            if(TextUtils.isEmpty(forwardMessage)){
                // A null or empty forward message falls back to the fixed label "转发话题".
                holder.tvForwardMessage.setText("转发话题");
            }else{
                holder.tvForwardMessage.setText(forwardMessage);
            }


            //作者用户昵称：原话题端的文本内容（昵称着色）
            String name = topic.getOriginalAuthor().getAuthorName();
            // getOriginalAuthor() must be non-null for every forwarded topic. For the name "Amy"
            // and the content "hi", content becomes "Amy:hi", and the span below colours
            // characters 0 to 3, the name only, leaving the colon and the text in the default
            // colour.
            content = name + ":" + content;
            SpannableString spannableString = new SpannableString(content);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#222222"));
            spannableString.setSpan(redSpan, 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.tvContent.setText(spannableString);
            holder.tvForwardMessage.setVisibility(View.VISIBLE);
            holder.llForward.setBackgroundResource(R.color.topic_forward_bg);
            holder.llForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //打开转发话题
                    Topic originalTopic = new Topic();
                    // Only the original id is set, converted to a String, and TopicDetailActivity
                    // receives this stub as the serializable "topic".
                    originalTopic.setId(topic.getOriginalId() + "");

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", originalTopic);
                    Intent i = new Intent(mContext, TopicDetailActivity.class);
                    i.putExtras(bundle);
                    mContext.startActivity(i);

                }
            });
        }else{
            holder.tvContent.setText(content);
            // This undoes everything the forwarded branch set, because a recycled holder may still
            // carry a forwarded topic's message, background and click handler. setOnClickListener
            // makes a view clickable even when passed null, so clickability is cleared last.
            holder.tvForwardMessage.setVisibility(View.GONE);
            holder.llForward.setBackgroundResource(R.color.white);
            holder.llForward.setOnClickListener(null);
            holder.llForward.setClickable(false);
        }




        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClick(view);
                }
            }
        });
        // The row's tag is the Topic itself, which mItemClickListener reads from the clicked view.
        holder.itemView.setTag(topic);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return topics != null && topics.size() > 0 ? topics.size() : 0;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.mItemClickListener = listener;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        RecyclerView rvImages;
        TextView tvNickName;
        TextView tvDate;
        TextView tvContent;
        TextView tvAgree;
        TextView tvComment;
        TextView tvForward;
        ImageView ivDownArrow;
        TextView tvOriginal;
        private TextView tvCategory;
        private TextView tvTags;
        private TextView tvForwardMessage;
        private View llForward;
        /**
         * This holds the same view as the inherited itemView and is assigned in initView.
         */
        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            this.itemView = itemView;
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            rvImages = (RecyclerView) itemView.findViewById(R.id.rv_images);
            tvNickName = (TextView) itemView.findViewById(R.id.tv_nick_name);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            tvAgree = (TextView) itemView.findViewById(R.id.tv_agree);
            tvComment = (TextView) itemView.findViewById(R.id.tv_comment);
            tvForward = (TextView) itemView.findViewById(R.id.tv_forward);
            ivDownArrow = (ImageView) itemView.findViewById(R.id.iv_down_arrow);
            tvOriginal = (TextView) itemView.findViewById(R.id.tv_is_original);
            tvCategory = (TextView) itemView.findViewById(R.id.tv_category);
            tvTags = (TextView) itemView.findViewById(R.id.tv_tags);
            tvForwardMessage = (TextView) itemView.findViewById(R.id.tv_forward_message);
            llForward = itemView.findViewById(R.id.ll_forward);
        }
    }

    private void initImageRecycler(RecyclerView rvImages, Topic topic) {
        // A new ImageAdapter and layout manager are built on every bind. They use one column when
        // the topic has a single image, so that image can take its half-screen size, and three
        // columns otherwise. Without images the nested grid is hidden, so a recycled row does not
        // keep the previous topic's pictures.
        ArrayList<Uri> uris = TopicUtil.getImageUris(topic);
        if (uris != null && uris.size() > 0) {
            rvImages.setVisibility(View.VISIBLE);
            int imageNum = uris.size();
            ImageAdapter adapter = new ImageAdapter(mContext, uris);
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(imageNum == 1 ? 1 : 3, StaggeredGridLayoutManager.VERTICAL);
            rvImages.setLayoutManager(layoutManager);

            rvImages.setAdapter(adapter);
        } else {
            rvImages.setVisibility(View.GONE);
        }
    }
}
