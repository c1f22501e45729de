// Stand-in for GFImageView of the cn.finalteam galleryfinal library (not served by any registry): the ImageView
// that the picker hands to ImageLoader.displayImage.
package cn.finalteam.galleryfinal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GFImageView extends ImageView {

    public GFImageView(Context context) {
        super(context);
    }

    public GFImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
