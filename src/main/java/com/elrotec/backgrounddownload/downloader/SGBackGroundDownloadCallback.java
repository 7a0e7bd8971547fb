/*
 * Callback a downloader uses to report each finished request and the whole batch finishing.
 */
package com.elrotec.backgrounddownload.downloader;

/***
 * 类说明：下载回调方法
 */
public interface SGBackGroundDownloadCallback {
    void OnFinishDownload(String requestName, int downloadState, String downloadErrorInfo);

    void OnFinishAll(int finishedCount);//下载完成后回调
}
