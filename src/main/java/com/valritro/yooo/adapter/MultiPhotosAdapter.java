/*
 * Backs a grid of picked photos in which the list's last element is a placeholder. That
 * placeholder is shown as an add button, or it is hidden once the photo limit is reached. The
 * constructor and setList append the placeholder to any non-null list they are given, so getList
 * returns the caller's photos plus that trailing entry. Each photo row loads its image through
 * Glide and shows a delete icon that removes the photo and refreshes the grid. Tapping any image
 * is passed on to the add listener when one is set.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;

import java.util.List;

public class MultiPhotosAdapter extends BaseAdapter {
    private Context mContext;
    private List<PhotoInfo> mList;
    private View.OnClickListener mOnAddListener;
    /**
     * This is the number of real photos allowed; the placeholder is extra, so a full list has
     * maxNum + 1 elements.
     */
    private int maxNum = 9;

    public MultiPhotosAdapter(Context mContext, List<PhotoInfo> mList) {
        this.mContext = mContext;
        this.mList = mList;
        // This changes the caller's list: the "aaa" PhotoInfo appended here is the trailing slot
        // that getItemViewType reads as the add button.
        if (mList != null) {
            PhotoInfo addPho = new PhotoInfo();
            addPho.setPhotoPath("aaa");
            mList.add(addPho);
        }
    }


    public void setOnAddListener(View.OnClickListener mOnAddListener) {
        this.mOnAddListener = mOnAddListener;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    @Override
    public int getCount() {
        return mList != null && mList.size() > 0 ? mList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the PhotoInfo at that position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.publish_image_item, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PhotoInfo photoInfo = mList.get(position);
        // The listener is replaced on every bind, and removal is by object, so a recycled view
        // deletes the photo it currently shows even after earlier deletions have shifted
        // positions.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //delete each item
                mList.remove(photoInfo);
                notifyDataSetChanged();
            }
        });

        // Every row's image forwards its tap to mOnAddListener, photo rows included, and only the
        // clicked ImageView is passed on, not the position.
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnAddListener != null){
                    mOnAddListener.onClick(view);
                }
            }
        });
        if (getItemViewType(position) == 0) {
            holder.iv.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
        } else if (getItemViewType(position) == -1) {
            holder.iv.setVisibility(View.VISIBLE);
            holder.iv.setImageResource(R.drawable.add_photo);
            holder.ivDelete.setVisibility(View.GONE);
        } else {
            holder.iv.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(photoInfo.getPhotoPath())
                    .placeholder(R.drawable.topic_bg).error(R.drawable.topic_bg)
                    .into(holder.iv);
            holder.ivDelete.setVisibility(View.VISIBLE);

        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 hides the last slot when the grid is full, -1 shows it as the add button, and 1
        // marks a photo. With maxNum 9, nine photos plus the placeholder make size 10, so the last
        // slot is hidden. Four photos make size 5, so it shows the add icon.
        if (position == mList.size() - 1) {
            return mList.size() == maxNum + 1 ? 0 : -1;
        } else {
            return 1;
        }
    }

    static class ViewHolder {
        private ImageView iv;
        private ImageView ivDelete;
    }

    public List<PhotoInfo> getList() {
        return mList;
    }

    public void setList(List<PhotoInfo> list) {
        this.mList = list;
        if (list != null) {
            PhotoInfo addPho = new PhotoInfo();
            addPho.setPhotoPath("aaa");
            // remove first takes out one element equal to this new placeholder, as
            // PhotoInfo.equals judges it, and then a fresh one is appended at the end. No refresh
            // is triggered here.
            mList.remove(addPho);
            mList.add(addPho);
        }
    }
}
