/*
 * Glide module that changes the key Glide uses to store its request on a view to a project
 * resource id, and registers no extra components.
 */
package com.valritro.yooo.bean;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.valritro.yooo.R;

public class MyGlideModule implements GlideModule {
  @Override
  public void applyOptions(Context context, GlideBuilder builder) {

    // Glide 使用项目专用的标签ID保存请求
    ViewTarget.setTagId(R.id.yooo_glide_tag_id);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {

  }
}
