// Part of a small working replacement for the network kit's file download manager (not served
// here): an error code with its message. CANCELED and DISK_FULL are the codes that the callers
// compare with; DOWNLOAD_FAILED is this replacement's own code for other HTTP and IO failures.
package com.huawei.hms.network.file.core;

public class FileManagerException extends Exception {
    public static final int DOWNLOAD_FAILED = 10040001;
    public static final int CANCELED = 10042003;
    public static final int DISK_FULL = 10043005;

    private final int mErrorCode;

    public FileManagerException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
