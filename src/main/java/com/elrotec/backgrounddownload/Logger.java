/*
 * Thin wrappers over Android logging with one fixed tag; only d checks the s_IsLog switch, which
 * starts false, while d1, w and e always log.
 */
package com.elrotec.backgrounddownload;

import android.util.Log;

public class Logger {
    private final static String k_Tag = "Odin";
    private static boolean s_IsLog = false;

    public static void d(String text)
    {
        if(s_IsLog)
            Log.d(k_Tag, text);
    }

    public static void d1(String text)
    {
        Log.d(k_Tag, text);
    }

    public static void w(String text)
    {
        Log.w(k_Tag, text);
    }

    public static void e(String text)
    {
        Log.e(k_Tag, text);
    }
}
