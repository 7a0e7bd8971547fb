/*
 * Drives background file downloads through the HMS DownloadManager on a 50 ms timer tick.
 * StartDownload adds a batch to a wait queue, and ForceDownload either starts a single file or
 * queues it. OnUpdate runs on the timer's thread and, in order, drains results, cancels stalled
 * requests, starts queued forced files, then starts batch files within per-tick and concurrency
 * limits. Batch starts are held back unless m_Allow4GDownload is set or IsWifiState holds. SDK
 * callbacks only record progress and queue results, so FinishDownload, which moves files, restarts
 * requests on the next URL and reports outcomes, runs only from OnUpdate. When nothing is left in
 * flight or queued, the work ends through FinishAllDownload for a batch or through Release
 * otherwise.
 */
package com.elrotec.backgrounddownload.downloader;

import android.app.Activity;

import com.huawei.hms.network.file.api.Progress;
import com.huawei.hms.network.file.api.RequestConfig;
import com.huawei.hms.network.file.api.Response;
import com.huawei.hms.network.file.api.Result;
import com.huawei.hms.network.file.api.exception.NetworkException;
import com.huawei.hms.network.file.core.FileManagerException;
import com.huawei.hms.network.file.download.api.DownloadManager;
import com.huawei.hms.network.file.download.api.FileRequestCallback;
import com.huawei.hms.network.file.download.api.GetRequest;
import com.elrotec.backgrounddownload.DownloadItemParam;
import com.elrotec.backgrounddownload.Logger;
import com.elrotec.backgrounddownload.SGBackGroundDownloadManager;
import com.elrotec.backgrounddownload.SGFileUtil;

import java.io.Closeable;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

///华为后台下载管理器（hmSDK版）

public class SGHmBackGroundDownload extends SGBaseBackGroundDownload
{
    /**
     * Builds the SDK manager and one RequestConfig that every GetRequest shares, then drops
     * requests left in the manager. No timer starts here; the first StartDownload, ForceDownload
     * or SDK result starts it.
     */
    public SGHmBackGroundDownload(Activity unitymainActivity, String persistentPath
        , SGBackGroundDownloadCallback sgBackGroundDownloadCallback)
    {
        super(unitymainActivity, persistentPath, sgBackGroundDownloadCallback);
        
        this.m_DownloadManager = new DownloadManager.Builder("downloadManager").build(this.m_UnityMainActivity);
        // Read and connect timeouts share m_TimeoutMillis. retryTimes is the SDK's own
        // per-request retry, separate from the URL switching done in FinishDownload.
        this.m_RequestConfig = DownloadManager.newRequestConfigBuilder()
                .readTimeoutMillis(this.m_TimeoutMillis)
                .connectTimeoutMillis(this.m_TimeoutMillis)
                .callTimeoutMillis(SGBackGroundDownloadManager.k_CallTimeOutMillis)
                .retryTimes(SGBackGroundDownloadManager.k_DownloadRetryCount)
                .build();

        // 清理下载管理器中残留的任务
        this.m_DownloadManager.destoryRequests();

        // SGHmLogger has only empty method bodies, so the SDK framework's log output is discarded.
        com.huawei.hms.framework.common.Logger.setExtLogger(new SGHmLogger(), false);
    }

    @Override
    public boolean CancelDownload(String saveRelativePath)
    {
        return true;
    }

    /**
     * bImmediately skips the limit check. Otherwise the file is queued for OnUpdate while the
     * in-flight map holds more than m_MaxForceDownloadingCount entries. With a limit of 2, three
     * running downloads give 3 > 2 and the file is queued, while two running downloads let it
     * start now.
     */
    @Override
    public void ForceDownload(DownloadItemParam downloadItemParam, boolean bImmediately)
    {
        this.m_IsRelease = false;

        // 如果正在下载数超过限制了 则放入等待队列
        if (this.m_DownLoadingSet.size() > this.m_MaxForceDownloadingCount && !bImmediately)
        {
            // The queue keeps the order and the map holds the parameters. Queuing the same path
            // twice leaves two queue entries but one map entry, and the second poll finds the
            // entry already removed by StartDownloadInternal.
            this.m_WaitForceQueue.add(downloadItemParam.getSaveRelativePath());
            this.m_WaitForceSet.put(downloadItemParam.getSaveRelativePath(), downloadItemParam);
            this.AddTimerForUpdate();
            return;
        }

        this.StartDownloadInternal(downloadItemParam);
    }

    /**
     * Adds a batch to the normal wait queue, and OnUpdate starts its files gradually. Sizes and
     * timing restart with each call, but the batch path set is not cleared here, so paths from an
     * earlier batch stay in it until Release.
     */
    @Override
    public void StartDownload(DownloadItemParam[] downloadItemParams)
    {
        this.m_IsRelease = false;

        Logger.d("[SGHmBackGroundDownload](StartDownload) " + downloadItemParams.length);

        this.m_StartDownloadTime = System.currentTimeMillis();
        this.m_EndDownloadTime = 0;
        this.m_DownloadedSize = 0;
        this.m_AllDownloadSize = 0;
        // Baseline for the average speed in GetDebugInfo, taken after the counters above are
        // reset.
        this.m_StartDownloadBytes = this.GetDownloadedSize();

        for (DownloadItemParam downloadItemParam : downloadItemParams)
        {
            this.m_AllDownloadSize += downloadItemParam.getFileSize();
            // Membership here makes a path count toward GetDownloadedSize and m_DownloadedSize and
            // marks it as waiting in IsWaitDownload. It also sends the end of downloading through
            // FinishAllDownload instead of Release.
            this.m_CurrentSaveRelativePathDownloadSet.add(downloadItemParam.getSaveRelativePath());
        }

        this.m_WaitQueue.addAll(Arrays.asList(downloadItemParams));

        this.AddTimerForUpdate();
    }

    @Override
    public void StopDownload()
    {
        this.Release();
    }

    /**
     * Forced files still sitting in m_WaitForceQueue are not counted, so this can be false while
     * forced files wait.
     */
    @Override
    public boolean IsDownloading()
    {
        return !this.m_WaitQueue.isEmpty() || !this.m_DownLoadingSet.isEmpty();
    }

    @Override
    public boolean IsStartByByteArray()
    {
        return !this.m_CurrentSaveRelativePathDownloadSet.isEmpty();
    }

    @Override
    public boolean IsDownloading(String saveRelativePath)
    {
        return this.m_DownLoadingSet.containsKey(saveRelativePath);
    }

    /**
     * A path counts as waiting from when it joins the batch set or the force-wait map until it
     * reaches the finish set. This stays true while the file downloads, and for a failed batch
     * file until Release clears the batch set.
     */
    @Override
    public boolean IsWaitDownload(String saveRelativePath)
    {
        if (this.m_FinishSet.containsKey(saveRelativePath))
        {
            return false;
        }

        return this.m_CurrentSaveRelativePathDownloadSet.contains(saveRelativePath)
            || this.m_WaitForceSet.containsKey(saveRelativePath);
    }

    /**
     * Adds the bytes of completed batch files to the current progress of batch files still in
     * flight; forced files outside the batch add nothing. For example, two finished 100-byte batch
     * files and one in-flight batch file at 40 bytes give 200 + 40 = 240.
     */
    @Override
    public long GetDownloadedSize()
    {
        long finishSize = 0;
        for (String saveRelativePath : this.m_DownLoadingSet.keySet())
        {
            if (!this.m_CurrentSaveRelativePathDownloadSet.contains(saveRelativePath))
            {
                continue;
            }

            DownloadItemParam downloadItemParam = this.m_DownLoadingSet.get(saveRelativePath);
            if (downloadItemParam != null)
            {
                finishSize += downloadItemParam.getFinishSize();
            }
        }

        return this.m_DownloadedSize + finishSize;
    }

    @Override
    public long GetAllDownloadSize()
    {
        return this.m_AllDownloadSize;
    }

    /**
     * Returns the declared FileSize of a finished file rather than a measured length. It returns 0
     * when the path is not in the finish set, which Release empties.
     */
    @Override
    public long QueryDownloadedSize(String savePath, boolean bRelativePath)
    {
        DownloadItemParam downloadItemParam = this.m_FinishSet.get(savePath);
        if (downloadItemParam != null)
        {
            return downloadItemParam.getFileSize();
        }

        return 0;
    }

    /**
     * Returns true once the path is neither downloading nor waiting. A file still in the
     * force-wait map is started at once, bypassing the concurrency limit; the start takes it out
     * of the map, so when OnUpdate later polls its queue entry it finds nothing to start.
     */
    @Override
    public boolean WaitForCompletionHandler(String saveRelativePath)
    {
        if (this.IsNeedDownload(saveRelativePath))
        {
            if (this.IsWaitDownload(saveRelativePath))
            {
                DownloadItemParam downloadItemParam = this.m_WaitForceSet.get(saveRelativePath);
                if (downloadItemParam != null)
                {
                    this.StartDownloadInternal(downloadItemParam);
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Builds a multi-line text dump of settings, counters, queue sizes and each in-flight file,
     * and changes no state.
     */
    @Override
    public String GetDebugInfo()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("m_Allow4GDownload:[%s] m_IsFocus:[%s]\n", this.m_Allow4GDownload, this.m_IsFocus));
        stringBuilder.append(String.format("m_MaxDownloadingCount:[%s] m_MaxForceDownloadingCount:[%s] m_MaxRequestsPerFrame:[%s]\n", this.m_MaxDownloadingCount, this.m_MaxForceDownloadingCount, this.m_MaxRequestsPerFrame));
        stringBuilder.append(String.format("m_Timeout:[%s] m_TimeoutMillis:[%s] m_TimeoutBytes:[%s]\n", this.GetTimeOut(), this.m_TimeoutMillis, this.m_TimeoutBytes));
        // When m_AllDownloadSize is zero, the double division yields NaN, which String.format
        // prints rather than throwing.
        stringBuilder.append(String.format("m_DownloadedSize:[%s] m_AllDownloadSize:[%s] rate:[%s]\n", this.m_DownloadedSize, this.m_AllDownloadSize, this.m_DownloadedSize / (double)this.m_AllDownloadSize));
        stringBuilder.append(String.format("m_WaitQueue:[%s] m_WaitForceQueue:[%s] m_WaitForceSet:[%s]\n", this.m_WaitQueue.size(), this.m_WaitForceQueue.size(), this.m_WaitForceSet.size()));
        stringBuilder.append(String.format("m_DownLoadingSet:[%s] m_DownloadingRequestSet:[%s]\n", this.m_DownLoadingSet.size(), this.m_DownloadingRequestSet.size()));
        stringBuilder.append(String.format("m_CurrentSaveRelativePathDownloadSet:[%s] m_FinishSet:[%s]\n", this.m_CurrentSaveRelativePathDownloadSet.size(), this.m_FinishSet.size()));
        stringBuilder.append(String.format("m_CurrnetFinishAllCode:[%s] \n", this.m_CurrnetFinishAllCode));

        stringBuilder.append(String.format("IsSilentDownload: %s \n", IsSilentDownload()));

        if (IsSilentDownload())
        {
            stringBuilder.append(String.format("m_SpeedLimit:[%s] m_NeedSpeedLimitFileSize:[%s] \n", this.m_SpeedLimit, this.m_NeedSpeedLimitFileSize));
            stringBuilder.append(String.format("IntervalTime[rate]:[%s/%s]  BatchSize[rate]:[%s/%s] \n", this.m_CurrentIntervalTime, this.m_SilentIntervalTime, this.m_CurrentBatchSize, this.m_SilentBatchSize));
        }

        // 平均下载速度
        if (this.m_StartDownloadTime > 0)
        {
            long endTime = this.m_EndDownloadTime > 0 ? this.m_EndDownloadTime : System.currentTimeMillis();
            // Elapsed seconds come from the millisecond timestamps; once FinishAllDownload sets an
            // end time, the figure stops growing.
            float time = (endTime - this.m_StartDownloadTime) / 1000.0f;

            // Bytes gained since the StartDownload baseline are divided by the elapsed seconds.
            // For example, 10485760 bytes over 4.0 s give 2621440 B/s, shown as 2.50 MB/s.
            String[] info = SGHmBackGroundDownload.GetNearestUnitByBytes((long) ((this.GetDownloadedSize() - this.m_StartDownloadBytes) / time));
            stringBuilder.append(String.format("平均下载速度：%s %s/s \n", info[0], info[1]));
        }

        stringBuilder.append(String.format("-----------------------m_DownLoadingSet:[%s]--------------------------\n", this.m_DownLoadingSet.size()));

        stringBuilder.append("FileSize\t ContinueDownLoad\t IsForceDownload\n");
        for (Map.Entry<String, DownloadItemParam> log : this.m_DownLoadingSet.entrySet())
        {
            DownloadItemParam downloadItemParam = log.getValue();
            // Each row prints five values under a three-column header: key, file size, last
            // checkpointed size, continue flag and force flag.
            stringBuilder.append(String.format("%s %s %s %s %s\n", log.getKey(), downloadItemParam.getFileSize(), downloadItemParam.getLastDownloadedFileSize(), downloadItemParam.getContinueDownLoad(), downloadItemParam.getIsForceDownload()));
        }

        return stringBuilder.toString();
    }

    /**
     * Runs once per timer tick. Results are handled first, so finished or failed files free their
     * slots and retries restart before timeouts are checked and before new files start.
     */
    private void OnUpdate()
    {
        // The clock advances by the fixed 0.05 s step rather than by measured time;
        // LastProgressTime values and the timeout check all read this clock.
        this.m_DeltaTimeFromStartUp += this.m_DeltaTime;

        // 处理下载结果
        while (!this.m_HmDownloadResultQueue.isEmpty())
        {
            HmDownloadResult hmDownloadResult = this.m_HmDownloadResultQueue.poll();
            if (hmDownloadResult != null)
            {
                this.FinishDownload(hmDownloadResult);
            }
        }

        // CheckTimeOut removes nothing; a cancelled request leaves the map only when its result
        // reaches FinishDownload on a later tick.
        for (Map.Entry<String, DownloadItemParam> downloadEntry : this.m_DownLoadingSet.entrySet())
        {
            GetRequest getRequest = this.m_DownloadingRequestSet.get(downloadEntry.getKey());
            if (getRequest == null)
            {
                continue;
            }

            this.CheckTimeOut(getRequest, downloadEntry.getValue());
        }

        // 强制下载队列
        while (!this.m_WaitForceQueue.isEmpty())
        {
            // Batch and forced files share m_DownLoadingSet, so batch downloads also use up the
            // force limit.
            if (this.m_DownLoadingSet.size() > this.m_MaxForceDownloadingCount)
            {
                break;
            }

            String saveRelativePath = this.m_WaitForceQueue.poll();
            DownloadItemParam downloadItemParam = this.m_WaitForceSet.get(saveRelativePath);
            // A missing map entry means the path was already started, for example by
            // WaitForCompletionHandler or an earlier duplicate queue entry, so it is skipped.
            if (downloadItemParam != null)
            {
                this.StartDownloadInternal(downloadItemParam);
            }
        }

        // 4G / 移动网络 限制
        if (!this.m_Allow4GDownload)
        {
            if (!this.IsWifiState())
            {
                return;
            }
        }

        // At most m_MaxRequestsPerFrame batch files start per tick, and none start once
        // m_MaxDownloadingCount are in flight. With a limit of 3, one file in flight and 5 allowed
        // per tick, two start and the method returns.
        for (int i = this.m_MaxRequestsPerFrame; i > 0; --i)
        {
            if (this.m_WaitQueue.isEmpty())
            {
                return;
            }

            // 限制同时下载上限
            if (this.m_DownLoadingSet.size() >= this.m_MaxDownloadingCount)
            {
                return;
            }

            DownloadItemParam downloadItemParam = this.m_WaitQueue.poll();
            this.StartDownloadInternal(downloadItemParam);
        }
    }

    /**
     * Does nothing when the item is null, already finished or already in flight. An in-flight
     * duplicate only merges its force flag, so a forced request for a running batch file upgrades
     * it without a second request. Each start takes the item's next URL from GenerateNextUrl, so
     * retries from FinishDownload move on to another URL.
     */
    private void StartDownloadInternal(DownloadItemParam downloadItemParam)
    {
        if (downloadItemParam == null)
        {
            return;
        }

        // A forced file stops waiting once it is started or found finished.
        this.m_WaitForceSet.remove(downloadItemParam.getSaveRelativePath());

        if (this.m_FinishSet.containsKey(downloadItemParam.getSaveRelativePath()))
        {
            return;
        }

        DownloadItemParam tempDownloadItemParam = this.m_DownLoadingSet.get(downloadItemParam.getSaveRelativePath());
        if (tempDownloadItemParam != null)
        {
            tempDownloadItemParam.setIsForceDownload(tempDownloadItemParam.getIsForceDownload() || downloadItemParam.getIsForceDownload());
            return;
        }

        String url = downloadItemParam.GenerateNextUrl();

        String tmpFilePath = SGFileUtil.AppendPath(this.m_PersistentPath, downloadItemParam.getTmpSaveRelativePath());

        // 如果断点续传 不删除本地文件
        if (!downloadItemParam.getContinueDownLoad())
        {
            // Without resume, the old temp file is removed so the attempt starts from an empty
            // path.
            File file = new File(tmpFilePath);
            if (file.exists())
            {
                file.delete();
            }
        }

        // 是否需要限速
        int maxSpeed = this.IsNeedLimitSpeed(downloadItemParam) ? this.m_SpeedLimit : 0;

        GetRequest getRequest = DownloadManager.newGetRequestBuilder()
                .filePath(tmpFilePath)
                .config(this.m_RequestConfig)
                .speedLimit(maxSpeed)
                .url(url)
                .build();

        // These two values reset the timeout window, so a restarted request gets a full GetTimeOut
        // measured from zero bytes before CheckTimeOut can cancel it.
        downloadItemParam.setLastProgressTime(this.m_DeltaTimeFromStartUp);
        downloadItemParam.setLastDownloadedFileSize(0);

        // Both maps are filled before start so that SDK callbacks, which look items up by path,
        // find the item even if they fire at once.
        this.m_DownLoadingSet.put(downloadItemParam.getSaveRelativePath(), downloadItemParam);
        this.m_DownloadingRequestSet.put(downloadItemParam.getSaveRelativePath(), getRequest);

        this.m_DownloadManager.start(getRequest, this.m_FileRequestCallback);
    }

    /**
     * Codes sent to OnFinishDownload are 0 for a size-checked success, 1 for a size mismatch or
     * failure with no URL left, and 2 for a full disk. A retry returns early without any callback.
     */
    private void FinishDownload(HmDownloadResult hmDownloadResult)
    {
        // A Pause result leaves the item in both maps, so it still counts as downloading and
        // CheckTimeOut keeps watching it.
        if (hmDownloadResult.HmDownloadResultCode == HmDownloadResultCode.Pause)
        {
            return;
        }

        String saveRelativePath = hmDownloadResult.SaveRelativePath;

        // Removing the item first turns a second result for the same path into a logged no-op.
        DownloadItemParam downloadItemParam = this.m_DownLoadingSet.remove(saveRelativePath);
        if (downloadItemParam == null)
        {
            Logger.e("[SGHmBackGroundDownload](FinishDownload) downloadParam == null :" + saveRelativePath);
            return;
        }

        this.m_DownloadingRequestSet.remove(saveRelativePath);

        // A Cancel with no URL left falls through to the general failure branch below and reports
        // code 1.
        if (hmDownloadResult.HmDownloadResultCode == HmDownloadResultCode.Cancel)
        {
            if (downloadItemParam.IsEnableToGetNextUrl())
            {
                Logger.d1(String.format("[SGHmBackGroundDownload](FinishDownload) code == Cancel, ReDownload, %s %s"
                        , hmDownloadResult.SaveRelativePath, downloadItemParam.getRetryNum()));
                this.StartDownloadInternal(downloadItemParam);
                return;
            }
        }

        int code = 0;

        if (hmDownloadResult.HmDownloadResultCode == HmDownloadResultCode.Success)
        {
            // 大小不一样 重新下载
            if (downloadItemParam.getFinishSize() != downloadItemParam.getFileSize())
            {
                hmDownloadResult.Message = String.format("[SGHmBackGroundDownload](FinishDownload) download success but size not match.. %s %s %s"
                        , downloadItemParam.getSaveRelativePath(), downloadItemParam.getFinishSize(), downloadItemParam.getFileSize());
                Logger.w(hmDownloadResult.Message);

                if (downloadItemParam.IsEnableToGetNextUrl())
                {
                    this.StartDownloadInternal(downloadItemParam);
                    return;
                }

                // With no URL left, the file counts as failed, its temp file stays in place and it
                // never enters the finish set.
                code = 1;
                this.m_CurrnetFinishAllCode = code;
            }
            else
            {
                // The temp file becomes the final file only after the size check. Entering
                // m_FinishSet then makes later start or force calls for the path return at once.
                SGFileUtil.Move(SGFileUtil.AppendPath(this.m_PersistentPath, downloadItemParam.getTmpSaveRelativePath())
                        , SGFileUtil.AppendPath(this.m_PersistentPath, downloadItemParam.getSaveRelativePath()));

                this.m_FinishSet.put(downloadItemParam.getSaveRelativePath(), downloadItemParam);

                // Forced files outside the batch finish without being counted toward batch
                // progress.
                if (this.m_CurrentSaveRelativePathDownloadSet.contains(saveRelativePath))
                {
                    this.m_DownloadedSize += downloadItemParam.getFileSize();
                }
            }
        }
        else if (hmDownloadResult.HmDownloadResultCode == HmDownloadResultCode.FullDisk)
        {
            code = 2;
            this.m_CurrnetFinishAllCode = code;
            // Within a batch, a full disk ends everything at once: FinishAllDownload releases all
            // work and reports code 2 without a per-file OnFinishDownload. Outside a batch, the
            // file is reported like any other failure.
            if (this.IsStartByByteArray())
            {
                this.FinishAllDownload();
                return;
            }
        }
        else if (hmDownloadResult.HmDownloadResultCode != HmDownloadResultCode.Success)
        {
            if (downloadItemParam.IsEnableToGetNextUrl())
            {
                this.StartDownloadInternal(downloadItemParam);
                return;
            }

            hmDownloadResult.Message = ("download failed after switch cdn, " + hmDownloadResult.Message);
            Logger.e("[SGHmBackGroundDownload](FinishDownload)" + hmDownloadResult.Message);
            code = 1;
            this.m_CurrnetFinishAllCode = code;
        }

        Logger.d(String.format("[SGHmBackGroundDownload](FinishDownload) download:%s %s %s %s %s", downloadItemParam.getSaveRelativePath(), code, this.m_WaitQueue.size(), this.m_DownLoadingSet.size(), this.m_FinishSet.size()));

        this.m_SGBackGroundDownloadCallback.OnFinishDownload(
                saveRelativePath
                , code
                , hmDownloadResult.Message);

        // Once the last queued or in-flight file ends, a batch finishes with OnFinishAll and
        // force-only work just releases. Forced files still in m_WaitForceQueue do not hold this
        // back.
        if (!this.IsDownloading())
        {
            if (this.IsStartByByteArray())
            {
                this.FinishAllDownload();
            }
            else
            {
                this.Release();
            }
        }
    }

    /**
     * Reports the batch end with code 0, or with the latest failure code, 1 or 2, if a failure
     * occurred.
     */
    private void FinishAllDownload()
    {
        Logger.d1("[SGHmBackGroundDownload](FinishAllDownload) " + this.m_FinishSet.size() + " " + this.m_CurrnetFinishAllCode + " " + this.GetDownloadedSize());
        // Taken before Release resets it.
        int finishAllCode = this.m_CurrnetFinishAllCode;
        this.Release();
        this.m_SGBackGroundDownloadCallback.OnFinishAll(finishAllCode);

        // Set after Release, which leaves it untouched, so the average speed in GetDebugInfo stays
        // fixed at the batch end until the next StartDownload zeroes it.
        this.m_EndDownloadTime = System.currentTimeMillis();
    }

    private boolean CheckCurrentDownloadFinished()
    {
        return this.m_DownLoadingSet.isEmpty();
    }

    /**
     * Only unforced files larger than a positive m_NeedSpeedLimitFileSize are limited, and only
     * during silent download.
     */
    private boolean IsNeedLimitSpeed(DownloadItemParam downloadParam)
    {
        return this.IsSilentDownload() && !downloadParam.getIsForceDownload() && downloadParam.getFileSize() > this.m_NeedSpeedLimitFileSize && this.m_NeedSpeedLimitFileSize > 0;
    }

    /**
     * Acts only once LastProgressTime is at least GetTimeOut old, and since onProgress refreshes
     * that time, this needs a quiet stretch. Gaining fewer than m_TimeoutBytes since the last
     * checkpoint cancels the request. For example, with checkpoint 1000, current 1500 and
     * threshold 4096, the 500 bytes are too few, so the request is cancelled and, since 500 > 0,
     * ReduceRetryNum is called.
     */
    private void CheckTimeOut(GetRequest getRequest, DownloadItemParam downloadItemParam)
    {
        if (this.m_DeltaTimeFromStartUp - downloadItemParam.getLastProgressTime() < this.GetTimeOut())
        {
            return;
        }

        long downloadSize = downloadItemParam.getFinishSize() - downloadItemParam.getLastDownloadedFileSize();
        if (downloadSize < this.m_TimeoutBytes)
        {
            // 有下载进度时 减少一次重试计数
            if (downloadSize > 0)
            {
                downloadItemParam.ReduceRetryNum();
            }

            // The maps are left untouched here. If the SDK reports the cancel with the Cancel
            // code, FinishDownload restarts the file on the next URL while one remains.
            Result result = this.m_DownloadManager.cancelRequest(getRequest.getId());

            Logger.w(String.format("[SGHmBackGroundDownload](CheckTimeOut) cancelRequest:%s downloadSize:%s %s %s Result:%s", downloadItemParam.getSaveRelativePath(), downloadSize, this.m_DeltaTimeFromStartUp, downloadItemParam.getLastProgressTime(), result.toString()));
        }

        // The checkpoint moves on whether or not the request was cancelled, so the next check
        // measures a fresh window.
        downloadItemParam.setLastDownloadedFileSize(downloadItemParam.getFinishSize());
        downloadItemParam.setLastProgressTime(this.m_DeltaTimeFromStartUp);
    }

    /**
     * Sets m_IsRelease first so callbacks arriving during teardown are dropped. It may run on the
     * timer thread inside OnUpdate; java.util.Timer allows cancel there and lets the current run
     * finish.
     */
    private void Release()
    {
        this.m_IsRelease = true;

        this.RemoveTimerForUpdate();
        this.StopDownloading();
        this.m_WaitQueue.clear();
        this.m_FinishSet.clear();
        this.m_CurrentSaveRelativePathDownloadSet.clear();

        this.m_SilentBatchSize = 0;
        this.m_SilentIntervalTime = 0;
        this.m_CurrnetFinishAllCode = 0;
    }

    /**
     * Cancels each request by its id, then empties both maps together so they stay in step.
     */
    private void StopDownloading()
    {
        for (Map.Entry<String, GetRequest> requestEntry : this.m_DownloadingRequestSet.entrySet())
        {
            if (requestEntry.getValue() != null)
            {
                this.m_DownloadManager.cancelRequest(requestEntry.getValue().getId());
            }
        }

        this.m_DownLoadingSet.clear();
        this.m_DownloadingRequestSet.clear();
    }

    /**
     * 从下载的文件路径获取其保存相对路径
     */
    private String GetSaveRelativePath(String getRequestFilePath)
    {
        //  "m_PersistentPath" +  "/" + saveRelativePath + ".[bgTmp]"
        int start = this.m_PersistentPath.length();
        // Precondition: the path starts with m_PersistentPath and is longer than it, or charAt
        // throws. For example, "/p/a/b.bgTmp" with "/p" gives start 2; the separator is skipped
        // and the ".bgTmp" extension stripped, leaving "a/b".
        char flag = getRequestFilePath.charAt(start);

        int length = getRequestFilePath.endsWith(DownloadItemParam.k_TmpExt) ? (getRequestFilePath.length() - DownloadItemParam.k_TmpExt.length()) : getRequestFilePath.length();

        // Either separator is skipped, so a persistent path given with or without a trailing
        // separator maps back to the same key.
        if (flag == '/' || flag == '\\')
        {
            return getRequestFilePath.substring(start + 1, length);
        }

        return getRequestFilePath.substring(start, length);
    }

    /**
     * True while the path is in flight, in the batch and not finished, or in the force-wait map.
     */
    private boolean IsNeedDownload(String saveRelativePath)
    {
        return this.IsDownloading(saveRelativePath) || this.IsWaitDownload(saveRelativePath);
    }

    /**
     * 添加定时器
     */
    private synchronized void AddTimerForUpdate()
    {
        // Synchronized with RemoveTimerForUpdate, so callers and callbacks racing here create at
        // most one Timer.
        if (this.m_Timer == null)
        {
            this.m_Timer = new Timer();
            // The fixed-rate 50 ms ticks match m_DeltaTime of 0.05 s. java.util.Timer runs its
            // tasks on one background thread, so OnUpdate never overlaps itself.
            this.m_Timer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    SGHmBackGroundDownload.this.OnUpdate();
                }
            }, 50L, 50L);
        }
    }

    /**
     * 移除定时器
     */
    private synchronized void RemoveTimerForUpdate()
    {
        if (this.m_Timer != null)
        {
            // A cancelled Timer cannot be scheduled again, so the field is nulled and the next
            // AddTimerForUpdate builds a new one.
            this.m_Timer.cancel();
            this.m_Timer.purge();
            this.m_Timer = null;
        }
    }

    /**
     * 根据字节转换成最接近的文件大小单位字符串
     *
     * @param bytes 字节
     * @return [0] 大小 [1] 单位
     */
    public static String[] GetNearestUnitByBytes(long bytes)
    {
        // Thresholds are powers of 1024: 1536 bytes gives 1.50 KB, 1023 gives 1023 Bytes, and
        // negative input also lands in the Bytes branch.
        String[] size = new String[2];
        if (bytes < 1024)
        {
            size[0] = String.format("%s", bytes);
            size[1] = "Bytes";
        }
        else if (bytes < 1024 * 1024)
        {
            // KB
            size[0] = String.format("%.2f", bytes / 1024.0f);
            size[1] = "KB";
        }
        else if (bytes < 1024 * 1024 * 1024)
        {
            // MB
            size[0] = String.format("%.2f", bytes / (1024.0f * 1024.0f));
            size[1] = "MB";
        }
        else
        {
            // GB
            size[0] = String.format("%.2f", bytes / (1024.0f * 1024.0f * 1024.0f));
            size[1] = "GB";
        }
        return size;
    }

    private boolean IsSilentDownload()
    {
        return false;
    }

    /**
     * 处理后台下载任务的回调
     */
    FileRequestCallback m_FileRequestCallback = new FileRequestCallback()
    {
        // Maps the temp path back to its key and ignores progress for paths no longer in flight,
        // such as after Release. Refreshing LastProgressTime on each call keeps CheckTimeOut from
        // firing during steady progress.
        @Override
        public void onProgress(GetRequest getRequest, Progress progress)
        {
            String saveRelativePath = SGHmBackGroundDownload.this.GetSaveRelativePath(getRequest.getFilePath());
            DownloadItemParam downloadItemParam = SGHmBackGroundDownload.this.m_DownLoadingSet.get(saveRelativePath);
            if (downloadItemParam != null)
            {
                downloadItemParam.setFinishSize(progress.getFinishedSize());
                downloadItemParam.setLastProgressTime(SGHmBackGroundDownload.this.m_DeltaTimeFromStartUp);
            }
        }

        // Passes the SDK error code through as the result code, so Pause, Cancel and FullDisk
        // match HmDownloadResultCode and any other code takes the retry-or-fail path. Only a
        // result is queued here; state changes wait for OnUpdate.
        @Override
        public void onException(GetRequest getRequest, NetworkException e, Response<GetRequest, File, Closeable> response)
        {
            if (SGHmBackGroundDownload.this.m_IsRelease)
            {
                return;
            }

            String saveRelativePath = SGHmBackGroundDownload.this.GetSaveRelativePath(getRequest.getFilePath());
            FileManagerException fileManagerException = (FileManagerException)e.getCause();
            int errorCode = fileManagerException.getErrorCode();
            String message = String.format("url: %s hmErrorCode:%s  message:%s", getRequest.getUrl(), errorCode, fileManagerException.getMessage());

            Logger.w("[SGHmBackGroundDownload](onException)" + message);

            HmDownloadResult hmDownloadResult = new HmDownloadResult(saveRelativePath, errorCode, message);

            SGHmBackGroundDownload.this.m_HmDownloadResultQueue.add(hmDownloadResult);

            // 如果当前Update没开启 则开启
            SGHmBackGroundDownload.this.AddTimerForUpdate();
        }

        // Returns the request unchanged, so the SDK runs it as built.
        @Override
        public GetRequest onStart(GetRequest getRequest)
        {
            return getRequest;
        }

        // The measured file length replaces the last progress figure, so the size check in
        // FinishDownload compares what is on disk against FileSize.
        @Override
        public void onSuccess(Response<GetRequest, File, Closeable> response)
        {
            if (SGHmBackGroundDownload.this.m_IsRelease)
            {
                return;
            }

            String saveRelativePath = SGHmBackGroundDownload.this.GetSaveRelativePath(response.getRequest().getFilePath());
            DownloadItemParam downloadItemParam = SGHmBackGroundDownload.this.m_DownLoadingSet.get(saveRelativePath);
            if (downloadItemParam != null)
            {
                // 以实际文件长度作为完成大小
                downloadItemParam.setFinishSize(response.getContent().length());
            }

            HmDownloadResult hmDownloadResult = new HmDownloadResult(saveRelativePath
                    , SGHmBackGroundDownload.HmDownloadResultCode.Success, null);

            SGHmBackGroundDownload.this.m_HmDownloadResultQueue.add(hmDownloadResult);

            // 如果当前Update没开启 则开启
            SGHmBackGroundDownload.this.AddTimerForUpdate();
        }
    };

    /**
     * 每次更新的时间间隔（秒）
     */
    private float m_DeltaTime = 0.05f;
    /**
     * 当前批次的下载文件路径 存的是相对保存文件路径
     */
    private Set<String> m_CurrentSaveRelativePathDownloadSet = new ConcurrentHashSet<>();
    /**
     * 等待下载队列
     */
    private Queue<DownloadItemParam> m_WaitQueue = new ConcurrentLinkedQueue<>();
    /**
     * 等待强制下载队列
     */
    private Queue<String> m_WaitForceQueue = new ConcurrentLinkedQueue<String>();
    /**
     * 等待强制下载集合
     */
    private ConcurrentHashMap<String, DownloadItemParam> m_WaitForceSet = new ConcurrentHashMap<>();
    /**
     * 正在下载集合 Key = SaveRelativePath
     */
    private ConcurrentHashMap<String, DownloadItemParam> m_DownLoadingSet = new ConcurrentHashMap<>();
    /**
     * 正在下载Request集合 Key = SaveRelativePath
     */
    private ConcurrentHashMap<String, GetRequest> m_DownloadingRequestSet = new ConcurrentHashMap<>();
    /**
     * 下载完成集合
     */
    private ConcurrentHashMap<String, DownloadItemParam> m_FinishSet = new ConcurrentHashMap<>();
    /**
     * 当前下载完成总回调
     */
    private int m_CurrnetFinishAllCode = 0;
    /**
     * 下载结果队列 在更新中处理
     */
    private ConcurrentLinkedQueue<HmDownloadResult> m_HmDownloadResultQueue = new ConcurrentLinkedQueue<>();
    /**
     * 华为的下载管理器
     */
    private DownloadManager m_DownloadManager;
    /**
     * 下载参数配置
     */
    RequestConfig m_RequestConfig;

    /**
     * Non-null only while ticks are scheduled, and touched only by the two synchronized timer
     * methods.
     */
    private Timer m_Timer;

    /**
     * Set by Release and cleared by StartDownload and ForceDownload; SDK results are dropped while
     * it is set.
     */
    private boolean m_IsRelease;

    /**
     * Sum of FileSize over the items passed to StartDownload; reset by each StartDownload and not
     * by Release.
     */
    private long m_AllDownloadSize;
    /**
     * Sum of FileSize over batch files that finished with a matching size; GetDownloadedSize adds
     * in-flight progress to it.
     */
    private long m_DownloadedSize;

    /**
     * Wall-clock milliseconds; zero means no StartDownload yet, which hides the speed line in
     * GetDebugInfo.
     */
    private long m_StartDownloadTime;
    private long m_StartDownloadBytes;
    /**
     * Zero while a batch runs, in which case GetDebugInfo uses the current time instead.
     */
    private long m_EndDownloadTime;

    /**
     * 保存华为下载结果的类
     */
    public static class HmDownloadResult
    {
        public String SaveRelativePath;
        /**
         * Holds Success from onSuccess, or the raw SDK error code from onException.
         */
        public int HmDownloadResultCode;
        /**
         * Null on success unless FinishDownload fills in a size-mismatch text before the callback.
         */
        public String Message;

        public HmDownloadResult(String saveRelativePath, int hmDownloadResultCode, String message)
        {
            this.SaveRelativePath = saveRelativePath;
            this.HmDownloadResultCode = hmDownloadResultCode;
            this.Message = message;
        }
    }

    /**
     * Pause, Cancel and FullDisk are compared with error codes passed straight through from
     * onException.
     */
    private static class HmDownloadResultCode
    {
        ///下载成功
        public static final int Success = 0;
        ///下载失败
        public static final int Failed = 1;
        ///下载暂停
        public static final int Pause = 10042002;
        ///下载取消
        public static final int Cancel = 10042003;
        ///磁盘满
        public static final int FullDisk = 10043005;
    }
}
