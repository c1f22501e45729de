/*
 * Backs a grid of uploaded ImageDetail items in which the list's last element is always treated as
 * an add slot, like MultiPhotosAdapter but without inserting that slot itself. Whoever supplies
 * the list through the constructor or setList must keep an extra trailing entry, because the last
 * entry is never shown as a photo. Photo rows load the image URL with a fixed query suffix and
 * show a delete icon that removes the item and refreshes the grid. The add slot shows the topic_bg
 * drawable, and every image tap goes to the add listener when one is set.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.ImageDetail;

import java.util.List;

public class PublishImageGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private List<ImageDetail> mList;
    private View.OnClickListener mOnAddListener;
    /**
     * This is the photo limit; the grid counts as full when the list holds maxNum + 1 elements,
     * the trailing slot included.
     */
    private int maxNum = 9;

    public PublishImageGridViewAdapter(Context mContext, List<ImageDetail> mList) {
        this.mContext = mContext;
        this.mList = mList;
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
        // Returns the position index, not the ImageDetail.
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

        final ImageDetail imageDetail = mList.get(position);
        // The listener is rebound on each bind, and removal is by object, so it deletes the item
        // this view currently shows even if earlier deletions shifted positions.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //delete each item
                mList.remove(imageDetail);
                notifyDataSetChanged();
            }
        });

        // Any image tap, on a photo or on the add slot, reaches mOnAddListener with the ImageView
        // as its argument.
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnAddListener != null) {
                    mOnAddListener.onClick(view);
                }
            }
        });
        if (getItemViewType(position) == 0) {
            holder.iv.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
        } else if (getItemViewType(position) == -1) {
            holder.iv.setVisibility(View.VISIBLE);
            holder.iv.setImageResource(R.drawable.topic_bg);
            holder.ivDelete.setVisibility(View.GONE);
        } else {
            holder.iv.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(imageDetail.getUrl() + "?imageView2/2/w/400").placeholder(R.drawable.topic_bg).error(R.drawable.topic_bg).into(holder.iv);
            holder.ivDelete.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // With maxNum 9, a list of 10 hides the last slot (type 0), and a list of 4 shows it as
        // the add slot (type -1); every other position is a photo (type 1).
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

    public List<ImageDetail> getList() {
        return mList;
    }

    public void setList(List<ImageDetail> list) {
        // The new list replaces the old one as it is: no trailing slot is added and no refresh is
        // triggered, so the caller must notify the adapter for the grid to redraw.
        this.mList = list;
    }
}
