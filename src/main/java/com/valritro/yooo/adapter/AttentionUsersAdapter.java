/*
 * Shows users as attention_user_item rows with a nickname and an avatar. Tapping a row opens
 * UserCenterActivity with that User passed as a Parcelable under the key "user". setList only
 * swaps the list reference without redrawing, so callers notify the adapter themselves.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.valritro.yooo.activity.UserCenterActivity;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.User;

import java.util.List;

/**
 * 我关注用户列表适配器
 */
public class AttentionUsersAdapter  extends RecyclerView.Adapter<AttentionUsersAdapter.ViewHolder> {
    private Context mContext;
    private List<User> mList;

    public AttentionUsersAdapter(Context context, List<User> list) {
        mContext = context;
        mList = list;
    }

    public List<User> getList() {
        return mList;
    }

    public void setList(List<User> list) {
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attention_user_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final User user = mList.get(position);
        holder.tvNickName.setText(user.getNickname());
        String gender = user.getGender();
        ImageDetail avatar = user.getAvatar();
        // Only the exact string "MALE" picks the male placeholder; any other gender, including
        // null, gets the female one.
        if (TextUtils.equals("MALE", gender)) {
            // A fixed query suffix is appended to the avatar URL. With no avatar, null is loaded,
            // and the gender's placeholder and error drawable stand in for the picture.
            Glide.with(YoooApplication.getInstance()).load(avatar != null ? avatar.getUrl() + "?imageView2/2/w/400" : null)
                    .placeholder(R.drawable.person_male)
                    .error(R.drawable.person_male)
                    .into(holder.ivAvatar);
        } else {
            Glide.with(YoooApplication.getInstance()).load(avatar != null ? avatar.getUrl() + "?imageView2/2/w/400" : null)
                    .placeholder(R.drawable.person_female)
                    .error(R.drawable.person_female)
                    .into(holder.ivAvatar);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                Intent intent = new Intent(mContext, UserCenterActivity.class);
                intent.putExtras(bundle);
                // The activity is started from the constructor's context, and no flags are added
                // to the intent.
                mContext.startActivity(intent);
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
}
