// Part of a small working replacement for the network kit's file download manager (not served
// here): a finished request and its content (for a download, the written File).
package com.huawei.hms.network.file.api;

public class Response<R, T, B> {
    private final R mRequest;
    private final T mContent;

    public Response(R request, T content) {
        mRequest = request;
        mContent = content;
    }

    public R getRequest() {
        return mRequest;
    }

    public T getContent() {
        return mContent;
    }
}
