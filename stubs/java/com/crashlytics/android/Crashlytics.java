// Stand-in for the Crashlytics crash-reporting service, which can't be had here: starting it does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }
}
