// Stand-in for the Google Analytics tracker: send() writes the hit, with the current screen name,
// to the device log under the tag "Analytics". Nothing leaves the machine.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public static final String LOG_TAG = "Analytics";

    private String mScreenName = null;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(LOG_TAG, "screen=" + mScreenName + " " + hit);
    }
}
