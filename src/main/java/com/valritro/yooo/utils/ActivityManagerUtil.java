/*
 * Static registry of activities guarded by the class lock. Add and remove follow activity
 * lifecycles, and callers iterate a snapshot.
 */
package com.valritro.yooo.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, registered by BaseActivity, so that logout can finish them all.
 */
public class ActivityManagerUtil {

    private static final List<Activity> sActivities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        // There is no duplicate check, so an activity added twice must be removed twice.
        sActivities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * A copy, so callers may finish the activities while iterating.
     */
    public static synchronized List<Activity> getActivities() {
        return new ArrayList<>(sActivities);
    }
}
