/*
 * Keeps a process-wide set of activities so finishAllActivity can close each registered one at
 * once. Callers add and remove activities themselves, and every method reads the same static set.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class ActivityManagerUtils {

    private static Set<Activity> activitys;

   private static   ActivityManagerUtils instance;

    public static ActivityManagerUtils getInstance() {
        if (instance == null) {
            instance = new ActivityManagerUtils();
        }
        // The set is created only here, so getInstance must run before any add, remove or finish
        // call.
        if (activitys == null) {
            activitys = new HashSet<>();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activitys.add(activity);
    }

    public void delActivity(Activity activity) {
        activitys.remove(activity);
    }

    public void finishAllActivity() {
        for (Activity activity : activitys) {
                if (activity != null)
                    activity.finish();
        }
    }
}
