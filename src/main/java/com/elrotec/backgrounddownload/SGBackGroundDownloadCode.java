/*
 * Integer result codes for success, generic failure, full disk and exception.
 */
package com.elrotec.backgrounddownload;

public class SGBackGroundDownloadCode {

    public static final int Success = 0;
    public static final int Failed = 1;
    public static final int FullDisk = 2;
    public static final int Exception = 3;
}
