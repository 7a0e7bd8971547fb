// Part of a small working replacement for the network kit (not served here): the external
// logger that Logger.setExtLogger installs.
package com.huawei.hms.framework.common;

public abstract class ExtLogger {
    public abstract void v(String tag, String msg);

    public abstract void i(String tag, String msg);

    public abstract void d(String tag, String msg);

    public abstract void w(String tag, String msg);

    public abstract void w(String tag, String msg, Throwable throwable);

    public abstract void e(String tag, String msg);

    public abstract void e(String tag, String msg, Throwable throwable);
}
