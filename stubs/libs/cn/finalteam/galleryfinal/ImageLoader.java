// Stand-in for ImageLoader of the cn.finalteam galleryfinal library (not served by any registry): the app's way
// of drawing the picker's thumbnails.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

import cn.finalteam.galleryfinal.widget.GFImageView;

public interface ImageLoader extends Serializable {
    void displayImage(Activity activity, String path, GFImageView imageView, Drawable defaultDrawable, int width,
            int height);

    void clearMemoryCache();
}
