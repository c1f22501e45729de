/*
 * Banner page holder: createView builds one stretched ImageView, and UpdateUI loads the banner's
 * image URL into it with Glide, tags the view with its Banner and attaches a click listener that
 * does nothing.
 */
package com.valritro.yooo.bean;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.bumptech.glide.Glide;
import com.valritro.yooo.R;
import com.valritro.yooo.bean.responseBean.Banner;

/**
 * 以下实现为网络图片加载和显示
 */
public class NetworkImageHolderView implements Holder<Banner> {
  private ImageView mView;

  @Override
  public View createView(Context context) {
    // The holder keeps only this one view, so UpdateUI must run after createView on the same
    // instance.
    mView = new ImageView(context);
    mView.setScaleType(ImageView.ScaleType.FIT_XY);
    return mView;
  }

  @Override
  public void UpdateUI(Context context, final int position, final Banner data) {

    // A null banner or a banner with no image throws here, before anything is loaded.
    String url = data.getImage().getUrl();

    Glide.with(context).load(Uri.parse(url)).into(mView);
    // The plain tag: the R.id.yooo_glide_tag_id tag holds Glide's request for this view.
    mView.setTag(data);
    mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
  }
}
