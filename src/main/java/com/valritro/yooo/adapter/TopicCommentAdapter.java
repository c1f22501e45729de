/*
 * Feeds a ListView with one row per TopicComment, showing avatar, author name, formatted publish
 * time, text, agree count and a grid of attached images. getView reuses a recycled row through the
 * ViewHolder kept in its tag, fills it from the list entry, and replaces its click handlers on
 * every call. Agree taps go to the single listener given to setAgreeClickListener, which reads the
 * comment id from the tapped view's tag, while avatar taps open UserCenterActivity for the author.
 * setList only swaps the list reference and does not notify the ListView.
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
import com.valritro.yooo.bean.TopicComment;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.utils.DateFormatUtil;
import com.valritro.yooo.utils.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * 专题评论列表适配器
 */
public class TopicCommentAdapter extends BaseAdapter {

	/**
	 * Backing list of comments; getCount treats null as empty, while getItem and getView index it
	 * directly.
	 */
	private List<TopicComment> mList;
	/**
	 * Context used to build each row's ImageAdapter and to start UserCenterActivity from avatar
	 * taps.
	 */
	private Context mContext;

	public TopicCommentAdapter(Context context, List<TopicComment> list) {
		this.mContext = context;
		this.mList = list;
	}

	/**
	 * One listener shared by every row; while it is null, agree taps do nothing.
	 */
	private View.OnClickListener mAgreeClickListener;

	public void setList(List<TopicComment> list) {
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
		// The position doubles as the id, so an id follows the row slot, not the comment, and
		// changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when the ListView has none to recycle; its ViewHolder is stored
		// in the view tag so later calls skip the findViewById lookups.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.topic_detail_comment_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the anonymous listeners below capture this row's comment; because rows are
		// recycled, those listeners are replaced on each call rather than set once.
		final TopicComment comment = mList.get(position);

		// 加载头像
		ImageDetail authorAvatar = comment.getAuthorAvatar();
		String avatarUrl = null;
		if (authorAvatar != null) {
			avatarUrl = authorAvatar.getUrl();
		}
		// Glide.with on the application ties the load to the app's lifetime rather than an
		// activity; the error_dog drawable serves as both placeholder and error image, and the
		// crop makes the avatar circular.
		Glide.with(YoooApplication.getInstance())
				.load(avatarUrl + "?imageView2/2/w/200")
				.bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance()))
				.error(R.drawable.error_dog)
				.placeholder(R.drawable.error_dog)
				.into(holder.ivAvatar);

		holder.tvNickName.setText(comment.getAuthorName());

		// 加载日期
		String formattedDate = DateFormatUtil.defaultTime2DateStr(comment.getPublishTime());
		holder.tvDate.setText(formattedDate);

		holder.tvContent.setText(comment.getContent());

		int agreeNum = comment.getAgrees();
		holder.tvAgree.setText(agreeNum + "");
		// Setting selected on every bind clears the highlight a recycled row may still carry from
		// the previous comment.
		holder.tvAgree.setSelected(comment.isAgreed());
		// Stores the comment id under the key R.drawable.arrow_normal. The one shared agree listener
		// can then tell which row was tapped from the view alone.
		holder.tvAgree.setTag(R.drawable.arrow_normal, comment.getId());
		// The wrapper reads mAgreeClickListener at tap time, so a listener set after binding still
		// receives taps.
		holder.tvAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAgreeClickListener != null) {
					mAgreeClickListener.onClick(v);
				}
			}
		});
		// 点击头像进入用户中心
		holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the author id is set on the new User, which UserCenterActivity receives
				// under the "user" extra key.
				User user = new User();
				user.setUserId(comment.getAuthorId());
				Bundle bundle = new Bundle();
				bundle.putParcelable("user", user);
				Intent intent = new Intent(mContext, UserCenterActivity.class);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		// 加载图片
		initImageRecycler(holder.recyclerView, comment);

		return convertView;
	}

	/**
	 * Shows the comment's images in a vertical staggered grid of up to three columns, or removes
	 * the grid when there are none.
	 */
	private void initImageRecycler(RecyclerView recyclerView, TopicComment comment) {
		ArrayList<Uri> imageUris = TopicUtil.getImageUris(comment);
		if (imageUris != null && imageUris.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			int count = imageUris.size();
			StaggeredGridLayoutManager staggeredGridLayoutManager = null;
			// Columns equal the image count below three and are capped at three: 2 images give 2
			// columns in one row, while 5 give 3 columns with the last two in a second row.
			if (count < 3) {
				staggeredGridLayoutManager = new StaggeredGridLayoutManager(count, StaggeredGridLayoutManager.VERTICAL);
			} else {
				staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
			}
			recyclerView.setLayoutManager(staggeredGridLayoutManager);
			// A new layout manager and ImageAdapter are set on every bind, so a recycled row never
			// shows the previous comment's images.
			ImageAdapter imageAdapter = new ImageAdapter(mContext, imageUris);
			recyclerView.setAdapter(imageAdapter);
		} else {
			// GONE rather than INVISIBLE, so a comment without images reserves no space for the
			// grid.
			recyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the child views of topic_detail_comment_item so each lookup runs once per inflated
	 * row.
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
		}
	}
}
