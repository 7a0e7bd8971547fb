// Part of a small working replacement for the network kit's file download manager (not served
// here): bytes of the target file written so far.
package com.huawei.hms.network.file.api;

public class Progress {
    private final long mFinishedSize;

    public Progress(long finishedSize) {
        mFinishedSize = finishedSize;
    }

    public long getFinishedSize() {
        return mFinishedSize;
    }
}
