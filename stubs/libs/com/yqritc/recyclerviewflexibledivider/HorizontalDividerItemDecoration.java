// Stand-in for HorizontalDividerItemDecoration of the yqritc recyclerview-flexibledivider library (not served by
// any registry): draws a drawable of the given height under every row of a RecyclerView.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDrawable;
    private final int mSize;

    private HorizontalDividerItemDecoration(Builder builder) {
        mDrawable = builder.mDrawable;
        mSize = builder.mSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last one included, gets this space and a divider in onDraw; the library
        // leaves out the last row's divider unless showLastDivider() is set on its builder.
        outRect.set(0, 0, 0, mSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
            mDrawable.setBounds(left, top, right, top + mSize);
            mDrawable.draw(c);
        }
    }

    public static class Builder {
        private final Context mContext;
        private Drawable mDrawable;
        private int mSize;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder drawable(int drawableId) {
            mDrawable = ContextCompat.getDrawable(mContext, drawableId);
            return this;
        }

        /** divider height in px */
        public Builder size(int size) {
            mSize = size;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
