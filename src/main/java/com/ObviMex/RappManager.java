package com.ObviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.regex.Pattern;

/**
 * App-wide helpers shared by the screens.
 */
public class RappManager {
    private static RappManager mInstance;

    /** The brand build of the app. */
    public static int mPackage = 0;

    /** The activity in front, set on start and cleared when it stops. */
    private static Activity mFrontActivity;

    public static synchronized RappManager getInstance() {
        if (mInstance == null) {
            mInstance = new RappManager();
        }
        return mInstance;
    }

    /**
     * 0 for a dotted numeric IPv4 address, 2 for a host with no dot (a device ID, reached with no
     * port), 1 for any other host (a domain name).
     */
    public static int getSiteType(String host) {
        if (Pattern.matches("^\\d{1,3}(\\.\\d{1,3}){3}$", host)) {
            return 0;
        }
        return host.contains(".") ? 1 : 2;
    }

    public static AlertDialog.Builder makeAlert(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void activityStart(Activity activity, boolean root) {
        mFrontActivity = activity;
    }

    public static void activityStop(Activity activity) {
        if (mFrontActivity == activity) {
            mFrontActivity = null;
        }
    }
}
