package com.elrotec.backgrounddownload.downloader;

import com.huawei.hms.framework.common.ExtLogger;

/**
 * Installed as the HMS framework's external logger; every override is empty, so SDK log output is
 * discarded.
 */
public class SGHmLogger extends ExtLogger
{
    @Override
    public void v(String s, String s1)
    {

    }

    @Override
    public void i(String s, String s1)
    {

    }

    @Override
    public void d(String s, String s1)
    {

    }

    @Override
    public void w(String s, String s1)
    {

    }

    @Override
    public void w(String s, String s1, Throwable throwable)
    {

    }

    @Override
    public void e(String s, String s1)
    {

    }

    @Override
    public void e(String s, String s1, Throwable throwable)
    {

    }
}
