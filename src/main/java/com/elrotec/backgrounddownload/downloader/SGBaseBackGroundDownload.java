/*
 * Base for a background downloader: it holds shared settings and helpers, while subclasses
 * implement starting, stopping, cancelling and querying downloads. The constructor stores the
 * activity, its connectivity service, the storage path and the callback. SetDownloadParam loads
 * limits, timeouts and silent-batch settings from one JSON string, and also sets the retry limit
 * shared by every DownloadItemParam. Protected helpers check for Wi-Fi, read file lengths and
 * format byte counts.
 */
package com.elrotec.backgrounddownload.downloader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrotec.backgrounddownload.DownloadItemParam;
import com.elrotec.backgrounddownload.Logger;
import com.elrotec.backgrounddownload.SGBackGroundDownloadManager;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 类说明：下载基类  定义了一些下载的属性和方法供外部调用
 */
public abstract class SGBaseBackGroundDownload {

    public SGBaseBackGroundDownload(Activity activity, String persistentPath, final SGBackGroundDownloadCallback callback) {
        m_UnityMainActivity = activity;
        // The connectivity service is looked up once here and reused by IsWifiState, so the
        // activity must not be null.
        m_ConnectivityManager = (ConnectivityManager) m_UnityMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_PersistentPath = persistentPath;
        m_SGBackGroundDownloadCallback = callback;
    }

    /***
     * 下载参数统一设置
     */
    public void SetDownloadParam(String args) {
        try {
            Logger.d1("[SGBaseBackGroundDownload](SetDownloadParam) :" + args);
            // Every key is read with a required getter, so a missing or mistyped key throws;
            // fields assigned before that key keep their new values and later ones keep their old
            // ones.
            JSONObject data = new JSONObject(args);
            m_Allow4GDownload = data.getBoolean("allow4GDownload");
            m_IsFocus = data.getBoolean("isFocus");
            m_MaxDownloadingCount = data.getInt("maxBackgroundDownloadRequestNum");
            m_SilentIntervalTime = (float) data.getDouble("silentIntervalTime");
            m_SilentBatchSize = data.getLong("silentBatchSize");
            m_SpeedLimit = data.getInt("perSpeedLimit");
            m_NeedSpeedLimitFileSize = data.getLong("needSpeedLimitFileSize");
            m_TimeoutMillis = data.getInt("timeoutMillis");
            // Seconds value read through GetTimeOut, for example timeoutMillis 15000 gives 15.0.
            m_Timeout = m_TimeoutMillis / 1000.0f;
            m_TimeoutBytes = data.getLong("timeoutBytes");
            m_MaxRequestsPerFrame = data.getInt("maxRequestsPerFrame");
            // Static field, so this retry limit applies to every DownloadItemParam, not only this
            // downloader's.
            DownloadItemParam.s_MaxRetryNum = data.getInt("maxRetryNum");
        } catch (JSONException e) {
            // The exception is printed and swallowed, so the method returns normally either way.
            e.printStackTrace();
        }
    }

    /***
     * 开始下载
     */
    public abstract void StartDownload(DownloadItemParam[] paramArray);

    /***
     * 停止下载
     */
    public abstract void StopDownload();

    /***
     * 强制下载
     */
    public abstract void ForceDownload(DownloadItemParam param, boolean startImmediately);

    /***
     * 取消下载
     */
    public abstract boolean CancelDownload(String requestName);

    public abstract long GetDownloadedSize();

    public abstract long QueryDownloadedSize(String requestName, boolean isForceDownload);

    public abstract boolean IsDownloading();

    public abstract boolean IsDownloading(String requestName);

    public abstract boolean IsWaitDownload(String requestName);

    public abstract String GetDebugInfo();

    public abstract long GetAllDownloadSize();


    public abstract boolean IsStartByByteArray();

    public abstract boolean WaitForCompletionHandler(String name);

    private ConnectivityManager m_ConnectivityManager;
    protected SGBackGroundDownloadCallback m_SGBackGroundDownloadCallback;
    protected Activity m_UnityMainActivity;
    protected String m_PersistentPath;

    protected boolean m_Allow4GDownload;//是否允许4G下载
    protected boolean m_IsFocus = true;//是否前景
    protected int m_SpeedLimit = SGBackGroundDownloadManager.k_MB;//速度限制 默认1m
    protected long m_NeedSpeedLimitFileSize = SGBackGroundDownloadManager.k_MB;//需要速度限制的文件大小
    /**
     * Not read from the JSON settings, so it stays 100 unless a subclass changes it.
     */
    protected int m_MaxForceDownloadingCount = 100;
    protected int m_MaxDownloadingCount = 5;//最大下载数量

    protected int m_MaxRequestsPerFrame = 5;
    protected int m_TimeoutMillis;//超时时间（毫秒）
    private float m_Timeout;
    protected long m_TimeoutBytes;//超时判断的字节数


    protected float m_SilentIntervalTime;//后台下载间隔时间
    /**
     * These three counters are never assigned in this class.
     */
    protected float m_DeltaTimeFromStartUp;
    protected long m_CurrentBatchSize;//当前时间间隔下载的总大小
    protected float m_CurrentIntervalTime;//当前间隔时间
    protected long m_SilentBatchSize;//间隔时间内的总大小

    protected boolean IsWifiState() {
        NetworkInfo activeNetInfo = m_ConnectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network as well as on mobile or other network
        // types.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /***
     * 获取文件总大小
     */
    protected long GetFileSize(String filePath) {
        File file = new File(filePath);//获取本地文件 若不存在则不会创建文件
        // A missing path yields 0 rather than throwing.
        if (!file.exists()) {
            return 0;
        }
        return file.length();//获取文件byte总字节数
    }

    /***
     * 将文件下载下来的大小转换为字符串
     */
    protected String FormatFileSize(long sizeBytes) {
        if (sizeBytes <= 0) {
            return "0 B";
        }
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The integer part of the base-1024 logarithm picks the unit: for 1536 bytes the ratio is
        // about 1.06, giving index 1, and 1536/1024 formats as "1.5 KB".
        int digitGroups = (int) (Math.log10(sizeBytes) / Math.log10(1024));
        // The pattern adds grouping and keeps at most two decimals, so 1000 bytes, still below
        // 1024, prints as "1,000 B".
        return new DecimalFormat("#,##0.##").format(sizeBytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Stays 0 until SetDownloadParam gets past the timeoutMillis key.
     */
    protected float GetTimeOut() {
        return m_Timeout;
    }
}
