/*
 * Shows a topic's image URIs as a grid of thumbnails and opens PhotoViewActivity when one is
 * tapped. Glide loads each URI with a fixed query suffix added. When the list holds exactly one
 * image, the bitmap is decoded first, and the cell is sized to half the screen width with a height
 * that keeps the bitmap's proportions. With more images, Glide loads straight into the cell at the
 * layout's size. A tap passes the whole URI list and the tapped position, so the viewer can start
 * at that image.
 */
package com.valritro.yooo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.valritro.yooo.R;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.photoView.PhotoViewActivity;
import com.valritro.yooo.utils.ScreenUtils;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<Uri> mList;
    private int mImageNum = 3;

    public ImageAdapter(Context context, ArrayList<Uri> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void setImageNum(int num) {
        mImageNum = num;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast here and in ViewHolder needs the root view of R.layout.image to be an
        // ImageView.
        ImageView iv = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.image, parent, false);
        ViewHolder viewHolder = new ViewHolder(iv);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Only a list of size one takes this path, and there the cell's size comes from the
        // decoded bitmap instead of from the layout.
        if (mList != null && mList.size() == 1) {
            int screenW = ScreenUtils.getScreenWidth(YoooApplication.getInstance());
            // Integer division applies: a 1080 px wide screen gives dstW 540, so the request fits
            // within a 540 x 540 box, and fitCenter keeps the aspect ratio inside it.
            int dstW = screenW * 1 / 2;
            int dstH = dstW;
            Glide.with(mContext).load(mList.get(position) + "?imageView2/2/w/400").asBitmap().override(dstW, dstH).fitCenter().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    int screenW = ScreenUtils.getScreenWidth(YoooApplication.getInstance());
                    int screenH = ScreenUtils.getScreenHeight(YoooApplication.getInstance());
                    int dstW = screenW * 1 / 2;
                    int origW = resource.getWidth();
                    int origH = resource.getHeight();
                    // The height follows the bitmap's proportions at half screen width. For
                    // example, a 400 x 200 bitmap on a 1080 px screen gives dstW 540 and dstH 540
                    // * 200 / 400 = 270.
                    int dstH = dstW * origH / origW;
                    holder.iv.getLayoutParams().width = dstW;
                    holder.iv.getLayoutParams().height = dstH;
                    holder.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv.setMaxHeight(screenW);
                    holder.iv.setImageBitmap(resource);
                }
            });
        } else {
            Glide.with(mContext).load(mList.get(position) + "?imageView2/2/w/400").into(holder.iv);
        }

        // The position is captured at bind time, and the Bundle carries this adapter's own list,
        // so PhotoViewActivity gets every URI under "images" and the start index under
        // "image_position".
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arg = new Bundle();
                arg.putParcelableArrayList("images", mList);
                arg.putInt("image_position", position);
                Intent i = new Intent(mContext, PhotoViewActivity.class);
                i.putExtras(arg);
                mContext.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList != null && mList.size() > 0 ? mList.size() : 0;
    }

    /**
     * 不显示任何图片
     */
    private SimpleTarget<Bitmap> mTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        }
    };

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        public ViewHolder(View itemView) {
            super(itemView);
            iv = (ImageView) itemView;
        }
    }
}
