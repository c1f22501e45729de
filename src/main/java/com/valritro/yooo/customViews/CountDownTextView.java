/*
 * A countdown label. start saves the current text and runs a CountDownTimer whose ticks write the
 * seconds left. stop restores the saved text and runs when the timer ends or the view is detached.
 * While a timer exists, clicks are swallowed and a second start is ignored.
 */
package com.valritro.yooo.customViews;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text that counts down the seconds left after start, ignores taps meanwhile and then shows its
 * own text again.
 */
public class CountDownTextView extends TextView {

    private CountDownTimer mTimer;
    private CharSequence mText;

    public CountDownTextView(Context context) {
        super(context);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(long millisInFuture, long interval) {
        if (mTimer != null) {
            return;
        }
        mText = getText();
        mTimer = new CountDownTimer(millisInFuture, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 59001 ms left shows 60 and 56000 shows 56.
                setText((millisUntilFinished + 999) / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                stop();
            }
        };
        mTimer.start();
    }

    private void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            setText(mText);
        }
    }

    @Override
    public boolean performClick() {
        // Short-circuits, so click listeners never run while counting.
        return mTimer == null && super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
