// Part of a small working replacement for the network kit's file download manager (not served
// here): the callbacks of one download, called on the manager's own threads.
package com.huawei.hms.network.file.download.api;

import com.huawei.hms.network.file.api.Progress;
import com.huawei.hms.network.file.api.Response;
import com.huawei.hms.network.file.api.exception.NetworkException;

import java.io.Closeable;
import java.io.File;

public abstract class FileRequestCallback {
    public abstract GetRequest onStart(GetRequest request);

    public abstract void onProgress(GetRequest request, Progress progress);

    public abstract void onSuccess(Response<GetRequest, File, Closeable> response);

    public abstract void onException(GetRequest request, NetworkException exception,
                                     Response<GetRequest, File, Closeable> response);
}
