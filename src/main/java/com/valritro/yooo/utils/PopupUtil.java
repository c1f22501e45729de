/*
 * Builds a BottomSelectDialog with two caller options and a cancel entry. It routes the first two
 * clicks to the given listeners and shows the dialog through the activity's support fragment
 * manager.
 */
package com.valritro.yooo.utils;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valritro.yooo.dialog.BottomSelectDialog;

public class PopupUtil {

    /**
     * Bottom sheet with two options and "取消"; a click runs the option's listener and closes it.
     */
    public static void showSelectPopup(FragmentActivity activity, String first, String second,
                                             final View.OnClickListener firstListener,
                                             final View.OnClickListener secondListener) {
        BottomSelectDialog dialog = BottomSelectDialog.newInstance(first, second, "取消");
        dialog.setOnItemClickListener(new BottomSelectDialog.OnItemClickListener() {
            @Override
            public void onFirstClickListener(View v) {
                // Both listeners must be non-null; a null one throws when its option is clicked.
                firstListener.onClick(v);
            }

            @Override
            public void onSecondClickListener(View v) {
                secondListener.onClick(v);
            }

            // Cancel has no action here.
            @Override
            public void onThirdClickListener(View v) {

            }
        });
        // Shown without a fragment tag.
        dialog.show(activity.getSupportFragmentManager(), null);
    }
}
