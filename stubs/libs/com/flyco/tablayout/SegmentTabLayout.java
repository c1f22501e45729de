// Stand-in for SegmentTabLayout of the FlycoTabLayout library (not served by any registry): the app only looks it
// up in a layout and binds no tabs, so this is an empty container that layouts can inflate.
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SegmentTabLayout extends FrameLayout {

    public SegmentTabLayout(Context context) {
        super(context);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
