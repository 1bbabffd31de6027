/*
 * Stand-in for the PKI toolkit's SystemAccess (not served by any registry): where shared
 * storage lies on this device.
 */
package com.fendetra.android.util;

import android.os.Environment;

public class SystemAccess {

    public static String[] findStoragePaths() {
        return new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()};
    }
}
