// Part of a small working replacement for the network kit's file download manager (not served
// here): timeouts in milliseconds (0 means none) and the number of retries after an IO failure.
package com.huawei.hms.network.file.api;

/**
 * An immutable copy of its Builder's values; a value never set stays 0, which means no timeout for
 * the three timeouts and a single attempt with no retry.
 */
public class RequestConfig {
    private final int mReadTimeoutMillis;
    private final int mConnectTimeoutMillis;
    private final long mCallTimeoutMillis;
    private final int mRetryTimes;

    private RequestConfig(Builder builder) {
        mReadTimeoutMillis = builder.mReadTimeoutMillis;
        mConnectTimeoutMillis = builder.mConnectTimeoutMillis;
        mCallTimeoutMillis = builder.mCallTimeoutMillis;
        mRetryTimes = builder.mRetryTimes;
    }

    public int getReadTimeoutMillis() {
        return mReadTimeoutMillis;
    }

    public int getConnectTimeoutMillis() {
        return mConnectTimeoutMillis;
    }

    public long getCallTimeoutMillis() {
        return mCallTimeoutMillis;
    }

    public int getRetryTimes() {
        return mRetryTimes;
    }

    public static class Builder {
        private int mReadTimeoutMillis;
        private int mConnectTimeoutMillis;
        private long mCallTimeoutMillis;
        private int mRetryTimes;

        public Builder readTimeoutMillis(int millis) {
            mReadTimeoutMillis = millis;
            return this;
        }

        public Builder connectTimeoutMillis(int millis) {
            mConnectTimeoutMillis = millis;
            return this;
        }

        public Builder callTimeoutMillis(long millis) {
            mCallTimeoutMillis = millis;
            return this;
        }

        public Builder retryTimes(int retryTimes) {
            mRetryTimes = retryTimes;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
