/*
 * Lists forwards of a topic in a ListView, drawing each Topic into the comment row layout with
 * avatar, author name, formatted publish time and text. getView reuses recycled rows through the
 * ViewHolder kept in the view tag, and that holder's constructor hides the agree count and image
 * grid. Because getView never touches those two views, every row, new or recycled, shows neither.
 * Avatar taps open UserCenterActivity for the topic's author.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.activity.UserCenterActivity;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.TopicComment;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.utils.DateFormatUtil;
import com.valritro.yooo.utils.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * 转发列表适配器
 */
public class TopicForwardAdapter extends BaseAdapter {

	/**
	 * Backing list of topics; getCount treats null as empty, but getItem and getView index it
	 * directly.
	 */
	private List<Topic> mList;
	private Context mContext;

	public TopicForwardAdapter(Context context, List<Topic> list) {
		this.mContext = context;
		this.mList = list;
	}

	private View.OnClickListener mAgreeClickListener;

	public void setList(List<Topic> list) {
		mList = list;
	}

	public void setAgreeClickListener(View.OnClickListener agreeClickListener) {
		this.mAgreeClickListener = agreeClickListener;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation happens only for a new row; recycled rows reuse the holder from the tag and
		// keep their hidden views hidden.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.topic_detail_comment_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the avatar listener captures this row's topic; the listener is replaced on each
		// call because rows are recycled.
		final Topic topic = mList.get(position);

		// 加载头像
		ImageDetail authorAvatar = topic.getAuthorAvatar();
		String avatarUrl = null;
		if (authorAvatar != null) {
			avatarUrl = authorAvatar.getUrl();
		}
		// The avatar is drawn as a circle, with error_dog as both placeholder and error image, and
		// a fixed query suffix is appended to its URL.
		Glide.with(YoooApplication.getInstance())
				.load(avatarUrl + "?imageView2/2/w/200")
				.bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance()))
				.error(R.drawable.error_dog)
				.placeholder(R.drawable.error_dog)
				.into(holder.ivAvatar);

		holder.tvNickName.setText(topic.getAuthorName());

		// 加载日期
		String formattedDate = DateFormatUtil.defaultTime2DateStr(topic.getPublishTime());
		holder.tvDate.setText(formattedDate);

		holder.tvContent.setText(topic.getContent());

		// 点击头像进入用户中心
		holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the author id is set on the new User, which UserCenterActivity receives
				// under the "user" extra key.
				User user = new User();
				user.setUserId(topic.getAuthorId());
				Bundle bundle = new Bundle();
				bundle.putParcelable("user", user);
				Intent intent = new Intent(mContext, UserCenterActivity.class);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Lays a comment's images out in a vertical staggered grid of up to three columns, or sets the
	 * grid to GONE when the comment has none.
	 */
	private void initImageRecycler(RecyclerView recyclerView, TopicComment comment) {
		ArrayList<Uri> imageUris = TopicUtil.getImageUris(comment);
		if (imageUris != null && imageUris.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			int count = imageUris.size();
			StaggeredGridLayoutManager staggeredGridLayoutManager = null;
			// 1 or 2 images give that many columns; 4 images give 3 columns, with the fourth in a
			// second row.
			if (count < 3) {
				staggeredGridLayoutManager = new StaggeredGridLayoutManager(count, StaggeredGridLayoutManager.VERTICAL);
			} else {
				staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
			}
			recyclerView.setLayoutManager(staggeredGridLayoutManager);
			ImageAdapter imageAdapter = new ImageAdapter(mContext, imageUris);
			recyclerView.setAdapter(imageAdapter);
		} else {
			recyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the row's child views, found by the same ids as in TopicCommentAdapter since both
	 * inflate topic_detail_comment_item.
	 */
	static class ViewHolder {
		ImageView ivAvatar;// 头像
		TextView tvNickName;// 昵称
		TextView tvDate;// 日期
		TextView tvAgree;// 赞
		TextView tvContent;// 内容
		RecyclerView recyclerView;// 图片显示

		ViewHolder(View v) {
			ivAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
			tvNickName = (TextView) v.findViewById(R.id.tv_nick_name);
			tvDate = (TextView) v.findViewById(R.id.tv_date);
			tvAgree = (TextView) v.findViewById(R.id.tv_agree);
			tvContent = (TextView) v.findViewById(R.id.tv_content);
			recyclerView = (RecyclerView) v.findViewById(R.id.rv_images);

			// 在这里控制他们不显示
			tvAgree.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		}
	}
}
