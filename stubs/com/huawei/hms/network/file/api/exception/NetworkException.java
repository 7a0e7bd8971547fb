// Part of a small working replacement for the network kit's file download manager (not served
// here): a failed request; its cause is a FileManagerException carrying the error code.
package com.huawei.hms.network.file.api.exception;

public class NetworkException extends Exception {
    public NetworkException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
