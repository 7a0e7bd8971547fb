// Part of a small working replacement for the network kit's file download manager (not served
// here). Each started GetRequest runs on the manager's own threads: its url is fetched with
// HttpURLConnection into its filePath, an existing file being resumed with a Range request.
// Progress goes to onProgress, the written file to onSuccess, and failures to onException as a
// NetworkException whose cause is a FileManagerException with an error code.
package com.huawei.hms.network.file.download.api;

import android.content.Context;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.network.file.api.Progress;
import com.huawei.hms.network.file.api.RequestConfig;
import com.huawei.hms.network.file.api.Response;
import com.huawei.hms.network.file.api.Result;
import com.huawei.hms.network.file.api.exception.NetworkException;
import com.huawei.hms.network.file.core.FileManagerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * start runs whichever request onStart returns and keeps its Task in a map under that request's id
 * until the task reports. cancelRequest and destoryRequests take tasks out of that map and set
 * their canceled flag; on separate pool threads they then close any open connection and report
 * CANCELED. An AtomicBoolean lets only the first of onSuccess or onException through, so a cancel
 * that races a finish yields one report. Each IOException is retried on a new connection that
 * resumes from the file's current length, with up to getRetryTimes extra attempts (2 allows three
 * in all). An IOException whose message contains "No space left" fails at once as DISK_FULL. A 200
 * reply rewrites the file from its start, while a 416 for a non-empty file counts as done. The
 * call timeout and the speed limit are checked after each buffer of up to 8192 bytes.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    private final String mName;
    private final ExecutorService mExecutor;
    private final Map<Long, Task> mTasks = new ConcurrentHashMap<>();

    private DownloadManager(String name) {
        mName = name;
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static RequestConfig.Builder newRequestConfigBuilder() {
        return new RequestConfig.Builder();
    }

    public static GetRequest.Builder newGetRequestBuilder() {
        return new GetRequest.Builder();
    }

    public Result start(GetRequest request, FileRequestCallback callback) {
        GetRequest started = callback.onStart(request);
        Task task = new Task(started, callback);
        mTasks.put(started.getId(), task);
        mExecutor.execute(task);
        return new Result(Result.SUCCESS, "started");
    }

    public Result cancelRequest(long id) {
        Task task = mTasks.remove(id);
        if (task == null)
            return new Result(Result.REQUEST_NOT_FOUND, "no request " + id);
        task.cancel();
        return new Result(Result.SUCCESS, "canceled " + id);
    }

    public void destoryRequests() {
        for (Long id : mTasks.keySet())
            cancelRequest(id);
    }

    public static class Builder {
        private final String mName;

        public Builder(String name) {
            mName = name;
        }

        public DownloadManager build(Context context) {
            return new DownloadManager(mName);
        }
    }

    private class Task implements Runnable {
        private final GetRequest mRequest;
        private final FileRequestCallback mCallback;
        private volatile boolean mCanceled;
        private volatile HttpURLConnection mConnection;
        private final AtomicBoolean mReported = new AtomicBoolean();

        Task(GetRequest request, FileRequestCallback callback) {
            mRequest = request;
            mCallback = callback;
        }

        void cancel() {
            mCanceled = true;
            HttpURLConnection connection = mConnection;
            // A read blocked on a stalled server holds the stream's lock until data comes, so the
            // connection is closed, and the cancel reported, without waiting for it.
            if (connection != null)
                mExecutor.execute(connection::disconnect);
            mExecutor.execute(() -> fail(new FileManagerException(FileManagerException.CANCELED, "request canceled")));
        }

        @Override
        public void run() {
            File file = new File(mRequest.getFilePath());
            int retries = 0;
            try {
                while (true) {
                    try {
                        download(file);
                        break;
                    } catch (IOException e) {
                        if (mCanceled)
                            return;
                        if (isDiskFull(e))
                            throw new FileManagerException(FileManagerException.DISK_FULL, e.getMessage());
                        if (retries++ >= mRequest.getConfig().getRetryTimes())
                            throw new FileManagerException(FileManagerException.DOWNLOAD_FAILED, String.valueOf(e));
                        Logger.w(TAG, mName + " retry " + retries + " " + mRequest.getUrl(), e);
                    }
                }
                if (!mCanceled && mReported.compareAndSet(false, true)) {
                    mTasks.remove(mRequest.getId());
                    Logger.i(TAG, mName + " finished " + mRequest.getUrl() + " " + file.length());
                    mCallback.onSuccess(new Response<>(mRequest, file));
                }
            } catch (FileManagerException e) {
                if (!mCanceled)
                    fail(e);
            }
        }

        /** Reports a failure once; a cancel's report wins over the task's own. */
        private void fail(FileManagerException e) {
            if (!mReported.compareAndSet(false, true))
                return;
            mTasks.remove(mRequest.getId());
            Logger.w(TAG, mName + " failed " + mRequest.getUrl() + " " + e.getErrorCode(), e);
            mCallback.onException(mRequest, new NetworkException(e), null);
        }

        private boolean isDiskFull(IOException e) {
            return e.getMessage() != null && e.getMessage().contains("No space left");
        }

        /** Ends a canceled download early; cancel() reports it. */
        private void stopIfCanceled() throws FileManagerException {
            if (mCanceled)
                throw new FileManagerException(FileManagerException.CANCELED, "request canceled");
        }

        private void download(File file) throws IOException, FileManagerException {
            stopIfCanceled();
            RequestConfig config = mRequest.getConfig();
            long start = System.currentTimeMillis();
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            long finished = file.length();

            HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.getUrl()).openConnection();
            mConnection = connection;
            try {
                stopIfCanceled();
                connection.setConnectTimeout(config.getConnectTimeoutMillis());
                connection.setReadTimeout(config.getReadTimeoutMillis());
                // Without keep-alive, closing the connection closes its socket.
                connection.setRequestProperty("Connection", "close");
                if (finished > 0)
                    connection.setRequestProperty("Range", "bytes=" + finished + "-");
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    finished = 0;
                } else if (code == 416 && finished > 0) {
                    // Nothing is left past the file's end: the file is already whole.
                    return;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new FileManagerException(FileManagerException.DOWNLOAD_FAILED, "HTTP " + code + " " + mRequest.getUrl());
                }

                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, finished > 0)) {
                    byte[] buffer = new byte[8192];
                    long resumedFrom = finished;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        stopIfCanceled();
                        out.write(buffer, 0, read);
                        finished += read;
                        mCallback.onProgress(mRequest, new Progress(finished));

                        long elapsed = System.currentTimeMillis() - start;
                        if (config.getCallTimeoutMillis() > 0 && elapsed > config.getCallTimeoutMillis())
                            throw new FileManagerException(FileManagerException.DOWNLOAD_FAILED, "call timeout " + mRequest.getUrl());
                        if (mRequest.getSpeedLimit() > 0) {
                            long due = (finished - resumedFrom) * 1000 / mRequest.getSpeedLimit();
                            if (due > elapsed)
                                sleep(due - elapsed);
                        }
                    }
                }
            } finally {
                mConnection = null;
                connection.disconnect();
            }
        }

        private void sleep(long millis) throws FileManagerException {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new FileManagerException(FileManagerException.CANCELED, "request interrupted");
            }
        }
    }
}
