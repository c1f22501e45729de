/*
 * Shows users in a RecyclerView built from yue_item rows, each with a circular avatar, the
 * nickname and the user's moePoints joined into one line. onBindViewHolder picks a male or female
 * placeholder by gender, then wires the yue icon and the whole row to the single OnClickListener
 * from setOnClickListener, passing along the bound User. setList swaps the list reference without
 * notifying the RecyclerView.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.User;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * 约会用户列表适配器
 */
public class YueAdapter extends RecyclerView.Adapter<YueAdapter.ViewHolder> {

	private List<User> mList;

	private Context mContext;

	public YueAdapter(Context context, List<User> list) {
		this.mContext = context;
		this.mList = list;
	}

	public List<User> getList() {
		return mList;
	}

	public void setList(List<User> list) {
		this.mList = list;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.yue_item, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Stays null; it is what gets loaded when the user has no avatar.
		String avatarUrl = null;
		final User user = mList.get(position);
		String gender = user.getGender();
		ImageDetail avatar = user.getAvatar();
		// Only the exact string "MALE" selects the male placeholder; a null gender or any other
		// value, including "male", takes the female branch, and TextUtils.equals accepts null
		// without throwing.
		if (TextUtils.equals("MALE", gender)) {
			Glide.with(YoooApplication.getInstance())
					.load(avatar != null ? avatar.getUrl() + "?imageView2/2/w/200" : avatarUrl)
					.placeholder(R.drawable.person_male)
					.error(R.drawable.person_male)
					.bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance()))
					.crossFade()
					.into(holder.ivAvatar);
		} else {
			Glide.with(YoooApplication.getInstance())
					.load(avatar != null ? avatar.getUrl() + "?imageView2/2/w/200" : avatarUrl)
					.placeholder(R.drawable.person_female)
					.error(R.drawable.person_female)
					.bitmapTransform(new CropCircleTransformation(YoooApplication.getInstance()))
					.crossFade()
					.into(holder.ivAvatar);
		}

		// The description line is the user's moePoints joined by listToStr.
		List<String> moePoints = user.getMoePoints();
		holder.tvNickName.setText(user.getNickname());
		holder.tvDescription.setText(listToStr(moePoints));

		// 点击事件
		holder.ivYue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnClickListener != null) {
					mOnClickListener.onYueClick(view, user);
				}
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnClickListener != null) {
					mOnClickListener.onItemClick(view, user);
				}
			}
		});
	}

	/**
	 * Puts ", " between items and nothing after the last: ["a","b","c"] becomes "a, b, c", a
	 * single item is returned alone, and a null or empty list gives "".
	 */
	private String listToStr(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i != list.size() - 1) {
					sb.append(list.get(i) + ", ");
				} else {
					sb.append(list.get(i));
				}
			}
		}
		return sb.toString();
	}

	@Override
	public int getItemCount() {
		// A null or empty list gives zero items.
		return mList != null && mList.size() > 0 ? mList.size() : 0;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView tvNickName, tvDescription;
		ImageView ivAvatar, ivYue;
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

			tvNickName = (TextView) itemView.findViewById(R.id.tv_nick_name);
			tvDescription = (TextView) itemView.findViewById(R.id.tv_description);
			ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
			ivYue = (ImageView) itemView.findViewById(R.id.iv_yue);
		}
	}

	private OnClickListener mOnClickListener;

	public void setOnClickListener(OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	/**
	 * Callback pair: onYueClick fires for the yue icon and onItemClick for a tap on the row
	 * itself; both receive the tapped view and the row's User.
	 */
	public interface OnClickListener {
		public void onYueClick(View v, User user);

		public void onItemClick(View v, User user);
	}

}
