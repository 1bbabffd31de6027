/*
 * Stand-in for the PKI toolkit's ZLog (not served by any registry): its exception log goes to
 * logcat.
 */
package com.fendetra.android.util;

import android.util.Log;

public class ZLog {

    public static void exception(Throwable th, String tag, String message) {
        Log.e(tag, message, th);
    }
}
