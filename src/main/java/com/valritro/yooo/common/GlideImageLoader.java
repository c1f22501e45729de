/*
 * Adapts GalleryFinal's ImageLoader to Glide. Each display call loads a local file path into the
 * picker's view at the size the picker asks for. Clearing empties Glide's memory cache through the
 * application context.
 */
package com.valritro.yooo.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.valritro.yooo.YoooApplication;

import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.widget.GFImageView;

/**
 * Loads the picker's local images with Glide. Stateless, as GalleryFinal keeps it serialized.
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, GFImageView imageView, Drawable defaultDrawable, int width, int height) {
        Glide.with(activity)
                .load("file://" + path)
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .override(width, height)
                .into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        Glide.get(YoooApplication.getInstance()).clearMemory();
    }
}
