// Part of a small working replacement for the network kit's file download manager (not served
// here): the answer to a request control call such as cancelRequest.
package com.huawei.hms.network.file.api;

public class Result {
    public static final int SUCCESS = 0;
    public static final int REQUEST_NOT_FOUND = -1;

    private final int mCode;
    private final String mMessage;

    public Result(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "Result{code=" + mCode + ", message=" + mMessage + "}";
    }
}
