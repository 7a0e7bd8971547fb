/*
 * Supplies an ExtLogger for the SDK framework's logging that discards every message, since each
 * override has an empty body; SGHmBackGroundDownload installs it in its constructor.
 */
package com.elrotec.backgrounddownload.downloader;

import com.huawei.hms.framework.common.ExtLogger;

public class SGHmLogger extends ExtLogger
{
    @Override
    public void v(String tag, String msg)
    {

    }

    @Override
    public void i(String tag, String msg)
    {

    }

    @Override
    public void d(String tag, String msg)
    {

    }

    @Override
    public void w(String tag, String msg)
    {

    }

    @Override
    public void w(String tag, String msg, Throwable throwable)
    {

    }

    @Override
    public void e(String tag, String msg)
    {

    }

    @Override
    public void e(String tag, String msg, Throwable throwable)
    {

    }
}
