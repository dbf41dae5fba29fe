package com.fastqrscanner.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the analytics service: each event is written to the log and sent nowhere.
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, String category, String value) {
        Log.i("Analytics", category + ": " + value);
    }
}
