/*
 * Holds one file's download request: the URL path relative to a CDN base, the local save path and
 * its temporary-file variant, the expected size, two flags, and mutable progress and retry state.
 * Retries rotate through the manager's CDN URL list: IsEnableToGetNextUrl caps the attempts,
 * GenerateNextUrl picks the next base and counts the attempt, and ReduceRetryNum gives an attempt
 * back. The CDN list must be set through SGBackGroundDownloadManager.Init before either URL method
 * is called.
 */
package com.elrotec.backgrounddownload;

import java.io.Serializable;

public class DownloadItemParam implements Serializable {

    /**
     * Retries allowed per CDN base; it is static and mutable, so one change affects every item.
     */
    public static int s_MaxRetryNum = 2;

    public static final String k_TmpExt = ".bgTmp";

    private String m_UrlRelativePath;
    private String m_SaveRelativePath;
    private long m_FileSize;
    private boolean m_ContinueDownLoad;
    private boolean m_IsForceDownload;

    private int m_RetryNum;

    private long m_FinishSize;

    private float m_LastProgressTime;
    private long m_LastDownloadedFileSize;

    public DownloadItemParam(String urlRelativePath, String saveRelativePath, long fileSize, boolean continueDownLoad, boolean isForceDownload) {
        m_UrlRelativePath = urlRelativePath;
        m_SaveRelativePath = saveRelativePath;
        m_FileSize = fileSize;
        m_ContinueDownLoad = continueDownLoad;
        m_IsForceDownload = isForceDownload;

        m_RetryNum = 0;
        m_FinishSize = 0;
    }

    public String getUrlRelativePath() {
        return m_UrlRelativePath;
    }

    public String getSaveRelativePath() {
        return m_SaveRelativePath;
    }

    public String getTmpSaveRelativePath() {
        return m_SaveRelativePath + k_TmpExt;
    }

    public long getFileSize() {
        return m_FileSize;
    }

    public long getFinishSize() {
        return m_FinishSize;
    }

    public void setFinishSize(long finishSize)
    {
        m_FinishSize = finishSize;
    }

    public boolean getContinueDownLoad() {
        return m_ContinueDownLoad;
    }

    public void setIsForceDownload(boolean isForceDownload)
    {
        m_IsForceDownload = isForceDownload;
    }

    public boolean getIsForceDownload() {
        return m_IsForceDownload;
    }

    public boolean IsEnableToGetNextUrl() {
        // The total attempts allowed equal s_MaxRetryNum times the number of CDN bases; with 2 and
        // three bases, attempts 0 to 5 pass.
        return m_RetryNum < s_MaxRetryNum * SGBackGroundDownloadManager.GetCdnUrls().length;
    }

    public String GenerateNextUrl() {
        // 轮询cdn url
        int index = m_RetryNum % SGBackGroundDownloadManager.GetCdnUrls().length;
        // The index is taken before the increment, so with three bases, attempts 0, 1, 2 and 3 use
        // bases 0, 1, 2 and 0.
        m_RetryNum++;

        return SGFileUtil.AppendPath(SGBackGroundDownloadManager.GetCdnUrls()[index], getUrlRelativePath());
    }

    public int getRetryNum()
    {
        return m_RetryNum;
    }

    public void ReduceRetryNum()
    {
        m_RetryNum--;
    }

    public float getLastProgressTime() {
        return m_LastProgressTime;
    }

    public void setLastProgressTime(float time)
    {
        m_LastProgressTime = time;
    }

    public long getLastDownloadedFileSize() {
        return m_LastDownloadedFileSize;
    }

    public void setLastDownloadedFileSize(long fileSize)
    {
        m_LastDownloadedFileSize = fileSize;
    }
}
