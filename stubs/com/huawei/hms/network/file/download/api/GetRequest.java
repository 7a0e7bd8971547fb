// Part of a small working replacement for the network kit's file download manager (not served
// here): one download of url into filePath, capped at speedLimit bytes a second when above 0.
package com.huawei.hms.network.file.download.api;

import com.huawei.hms.network.file.api.RequestConfig;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance takes the next id from a process-wide counter starting at 1, and a null config
 * becomes one with every value 0; at a speedLimit of 1000, 8192 bytes are paced to about 8.2
 * seconds.
 */
public class GetRequest {
    private static final AtomicLong sNextId = new AtomicLong(1);

    private final long mId = sNextId.getAndIncrement();
    private final String mUrl;
    private final String mFilePath;
    private final RequestConfig mConfig;
    private final int mSpeedLimit;

    private GetRequest(Builder builder) {
        mUrl = builder.mUrl;
        mFilePath = builder.mFilePath;
        mConfig = builder.mConfig != null ? builder.mConfig : new RequestConfig.Builder().build();
        mSpeedLimit = builder.mSpeedLimit;
    }

    public long getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public RequestConfig getConfig() {
        return mConfig;
    }

    public int getSpeedLimit() {
        return mSpeedLimit;
    }

    public static class Builder {
        private String mUrl;
        private String mFilePath;
        private RequestConfig mConfig;
        private int mSpeedLimit;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder filePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public Builder config(RequestConfig config) {
            mConfig = config;
            return this;
        }

        public Builder speedLimit(int bytesPerSecond) {
            mSpeedLimit = bytesPerSecond;
            return this;
        }

        public GetRequest build() {
            return new GetRequest(this);
        }
    }
}
