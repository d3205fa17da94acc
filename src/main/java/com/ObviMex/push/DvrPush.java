package com.ObviMex.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push notification settings, kept in the app's preferences.
 */
public class DvrPush {
    private static DvrPush mInstance;

    private final SharedPreferences mPrefs;

    private DvrPush(Context context) {
        mPrefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    public static synchronized DvrPush getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DvrPush(context.getApplicationContext());
        }
        return mInstance;
    }

    /** Whether push notifications are turned on; on when nothing is saved. */
    public boolean enablePush() {
        return mPrefs.getBoolean("enable", true);
    }
}
