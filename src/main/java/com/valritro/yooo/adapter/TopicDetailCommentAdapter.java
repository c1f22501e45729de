/*
 * Binds TopicComment objects into a RecyclerView using the topic_detail_comment_item layout,
 * showing avatar, author, time formatted as "yyyy-MM-dd HH:mm", text and agree count.
 * onCreateViewHolder inflates a row and onBindViewHolder fills it from mList, tagging the agree
 * view with the comment id and the row itself with the whole comment. The agree view is the only
 * one given a click handler, which forwards to the listener from setAgreeClickListener. setList
 * swaps the reference without notifying the RecyclerView.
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
import com.valritro.yooo.bean.TopicComment;
import com.valritro.yooo.utils.DateFormatUtil;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * 话题评论列表适配器
 */
public class TopicDetailCommentAdapter extends RecyclerView.Adapter<TopicDetailCommentAdapter.ViewHolder> {

	private List<TopicComment> mList;
	private Context mContext;

	public TopicDetailCommentAdapter(Context context, List<TopicComment> list) {
		this.mContext = context;
		this.mList = list;
	}

	public List<TopicComment> getList() {
		return this.mList;
	}

	public void setList(List<TopicComment> list) {
		this.mList = list;
	}

	private View.OnClickListener mAgreeClickListener;

	public View.OnClickListener getAgreeClickListener() {
		return mAgreeClickListener;
	}

	public void setAgreeClickListener(View.OnClickListener agreeClickListener) {
		this.mAgreeClickListener = agreeClickListener;
	}

	private View.OnClickListener mCommentClickListener;

	private View.OnClickListener mForwardClickListener;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing the parent with attachToRoot false applies the parent's layout params while
		// leaving attachment to the RecyclerView.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_detail_comment_item, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		TopicComment comment = mList.get(position);

		// 加载头像
		String avatarUrl = comment.getAuthorAvatar() != null ? comment.getAuthorAvatar().getUrl() : null;
		String formattedDate = DateFormatUtil.time2DateStr("yyyy-MM-dd HH:mm", comment.getPublishTime());
		Glide.with(YoooApplication.getInstance()).load(avatarUrl).bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance())).into(holder.ivAvatar);

		holder.tvNickName.setText(comment.getAuthorName());

		holder.tvDate.setText(formattedDate);

		holder.tvContent.setText(comment.getContent());

		int agreeNum = comment.getAgrees();
		holder.tvAgree.setText(agreeNum + "");
		// The agree highlight follows whether the current user agreed, not the count, since the
		// shared agree listener reads it to choose between agree and cancel.
		if (comment.isAgreed()) {
			holder.tvAgree.setSelected(true);
		} else {
			holder.tvAgree.setSelected(false);
		}
		// Same tag key as the ListView adapters use, so an agree handler written for them reads
		// the comment id the same way.
		holder.tvAgree.setTag(R.drawable.arrow_normal, comment.getId());
		// A new wrapper is set on each bind; it checks mAgreeClickListener only when tapped, so a
		// null listener makes taps do nothing.
		holder.tvAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAgreeClickListener != null) {
					mAgreeClickListener.onClick(v);
				}
			}
		});

		// The whole comment is stored on the row so code holding only the row view can recover the
		// bound comment.
		holder.itemView.setTag(comment);
	}

	@Override
	public int getItemCount() {
		// A null or empty list gives zero items.
		return mList != null && mList.size() > 0 ? mList.size() : 0;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		ImageView ivAvatar;// 头像
		TextView tvNickName;// 昵称
		TextView tvDate;// 日期
		TextView tvAgree;// 赞
		TextView tvContent;// 内容
		/**
		 * Own reference to the row view, assigned in initView to the same view passed to super.
		 */
		View itemView;

		public ViewHolder(View itemView) {
			super(itemView);
			initView(itemView);
		}

		private void initView(View itemView) {
			this.itemView = itemView;
			ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
			tvNickName = (TextView) itemView.findViewById(R.id.tv_nick_name);
			tvDate = (TextView) itemView.findViewById(R.id.tv_date);
			tvContent = (TextView) itemView.findViewById(R.id.tv_content);
			tvAgree = (TextView) itemView.findViewById(R.id.tv_agree);
		}
	}

	private View.OnClickListener mItemClickListener;

	public void setOnItemClickListener(View.OnClickListener listener) {
		this.mItemClickListener = listener;
	}
}
