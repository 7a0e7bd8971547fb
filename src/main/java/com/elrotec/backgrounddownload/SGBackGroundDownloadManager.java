/*
 * Static entry point that stores the activity and CDN base URLs, creates the single downloader in
 * Init, and forwards the other calls to it. Init must run first, since apart from IsDownloading()
 * these methods use the downloader without a null check. StartDownload decodes a binary item list,
 * hands it to the downloader and then starts SgDownloadService, which polls progress through the
 * static getters here. StopDownload stops the service before stopping the downloader.
 */
package com.elrotec.backgrounddownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.elrotec.backgrounddownload.downloader.SGBackGroundDownloadCallback;
import com.elrotec.backgrounddownload.downloader.SGBaseBackGroundDownload;
import com.elrotec.backgrounddownload.downloader.SGHmBackGroundDownload;

public class SGBackGroundDownloadManager{

    public static final int k_MB = 1024 * 1024;
    public static final int k_DownloadRetryCount = 5;
    private static String[] s_CdnUrl;

    public static long k_CallTimeOutMillis = 30000;
    public static Activity s_UnityMainActivity = null;
    private static SGBaseBackGroundDownload s_BackGroudDownload;

    public static boolean IsSupportBackGroundDownload()
    {
        // Returns true only from API 23 upward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void Init(Activity activity, String[] cdnUrls,
                            String fileDownloadParam, SGBackGroundDownloadCallback downloadCallback) {
        s_UnityMainActivity = activity;
        s_CdnUrl = cdnUrls;

        s_BackGroudDownload = new SGHmBackGroundDownload(activity, fileDownloadParam, downloadCallback);
    }

    public static void SetDownloadParam(String fileDownloadParam)
    {
        s_BackGroudDownload.SetDownloadParam(fileDownloadParam);
    }

    public static void ForceDownload(String urlRelativePath, String saveRelativePath,
                                             long fileSize, boolean isContinueDownLoad, boolean isWaitForFinished) {
        // Items built here always carry the force flag, while items decoded by
        // DeserializeDownloadParams always pass false.
        DownloadItemParam downloadItemParam = new DownloadItemParam(urlRelativePath, saveRelativePath, fileSize, isContinueDownLoad, true);

        s_BackGroudDownload.ForceDownload(downloadItemParam, isWaitForFinished);
    }

    public static void StartDownload(byte[] downloadParams) {
        DownloadItemParam[] downloadItemParams = DeserializeDownloadParams(downloadParams);
        s_BackGroudDownload.StartDownload(downloadItemParams);

        // The service is started after the items are handed over; its progress loop runs only
        // while IsDownloading() reports true and stops the service otherwise.
        Intent intentService = new Intent(s_UnityMainActivity, SgDownloadService.class);
        s_UnityMainActivity.startService(intentService);
    }

    public static boolean CancelDownload(String saveRelativePath)
    {
        return s_BackGroudDownload.CancelDownload(saveRelativePath);
    }

    public static void StopDownload()
    {
        Intent intentService = new Intent(s_UnityMainActivity, SgDownloadService.class);
        s_UnityMainActivity.stopService(intentService);

        s_BackGroudDownload.StopDownload();
    }

    // 普通下载是否在下载中
    public static boolean IsDownloadingByArray()
    {
        // Combines the downloader's running state with its own record of whether the run began
        // from a byte array.
        return s_BackGroudDownload.IsDownloading() && s_BackGroudDownload.IsStartByByteArray();
    }

    // 是否处于下载过程中
    public static boolean IsDownloading()
    {
        // This is the only method here that tolerates a missing downloader, so the service thread
        // can poll it before Init or without it.
        if(s_BackGroudDownload != null)
        {
            return s_BackGroudDownload.IsDownloading();
        }

        return false;
    }

    public static boolean IsDownloading(String saveRelativePath)
    {
        return s_BackGroudDownload.IsDownloading(saveRelativePath);
    }

    // 是否在队列中排队等下载
    public static boolean IsWaitDownload(String saveRelativePath)
    {
        return s_BackGroudDownload.IsWaitDownload(saveRelativePath);
    }

    public static long GetDownloadedSize() {
        return s_BackGroudDownload.GetDownloadedSize();
    }

    public static long GetAllDownloadSize() {
        return s_BackGroudDownload.GetAllDownloadSize();
    }

    public static long QueryDownloadedSize(String saveRelativePath, boolean isDownLoaded)
    {
        return s_BackGroudDownload.QueryDownloadedSize(saveRelativePath, isDownLoaded);
    }

    public static boolean WaitForCompletionHandler(String saveRelativePath)
    {
        return s_BackGroudDownload.WaitForCompletionHandler(saveRelativePath);
    }

    public static String GetDebugInfo()
    {
        return s_BackGroudDownload.GetDebugInfo();
    }

    /**
     * Expects this layout, all little-endian: an int count, then for each item an int-prefixed
     * UTF-8 URL path, an int-prefixed UTF-8 save path, an 8-byte size and a one-byte continue
     * flag.
     */
    public static DownloadItemParam[] DeserializeDownloadParams(byte[] downloadParams)
    {
        // 二进制转换
        ByteDataReader reader = new ByteDataReader(downloadParams);
        // A count of 2 allocates two slots and the loop consumes exactly two records; any bytes
        // after them are ignored.
        int downloadCount = reader.readInt();
        DownloadItemParam[] downloadItemParams = new DownloadItemParam[downloadCount];

        for (int i = 0; i < downloadCount; i++)
        {
            String urlRelativePath = reader.readString();
            String savePathRelativePath = reader.readString();
            long fileSize = reader.readLong();
            boolean isContinueDownLoad = reader.readBoolean();

            downloadItemParams[i] = new DownloadItemParam(urlRelativePath, savePathRelativePath, fileSize, isContinueDownLoad, false);
        }

        return downloadItemParams;
    }

    public static String[] GetCdnUrls()
    {
        return s_CdnUrl;
    }
}
