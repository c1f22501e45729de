/*
 * Like toggling for a count TextView. The wanted state is the inverse of the current selection,
 * and the view changes only after the server confirms.
 */
package com.valritro.yooo.utils;

import android.widget.TextView;

import com.valritro.yooo.service.DataAccessUtil;

import rx.Subscriber;

public class HeatUtil {

    /**
     * Toggles the like of a topic; once the server agrees, flips tv's selection and counts ±1. A
     * count shown as a word (e.g. "赞") counts as zero.
     */
    public static void agree(String topicId, final TextView tv) {
        // Captured before the request, so the reply applies the state that was actually sent.
        final boolean isSelected = !tv.isSelected();
        DataAccessUtil.agree(topicId, isSelected, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    tv.setSelected(isSelected);
                    int num = TopicUtil.parseCount(tv.getText().toString().trim());
                    // For example, a liked "12" becomes 13, and a liked "赞" becomes 1.
                    tv.setText((isSelected ? num + 1 : num - 1) + "");
                }
            }
        });
    }
}
