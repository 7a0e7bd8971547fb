// Part of a small working replacement for the network kit (not served here): the kit's log
// lines go to the ExtLogger set here, and to logcat as well only when logcat is true.
package com.huawei.hms.framework.common;

import android.util.Log;

public class Logger {
    private static ExtLogger sExtLogger;
    private static boolean sLogcat = true;

    public static void setExtLogger(ExtLogger extLogger, boolean logcat) {
        sExtLogger = extLogger;
        sLogcat = logcat;
    }

    public static void i(String tag, String msg) {
        if (sExtLogger != null)
            sExtLogger.i(tag, msg);
        if (sLogcat)
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (sExtLogger != null)
            sExtLogger.w(tag, msg, throwable);
        if (sLogcat)
            Log.w(tag, msg, throwable);
    }
}
