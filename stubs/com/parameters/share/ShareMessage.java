// Stand-in for the publisher SDK's share message (the SDK is not rebuilt here).
package com.parameters.share;

public class ShareMessage {
    private ShareImageInfo mShareMessage;
    private int mPlatform;

    public void setShareMessage(ShareImageInfo shareMessage) {
        mShareMessage = shareMessage;
    }

    public ShareImageInfo getShareMessage() {
        return mShareMessage;
    }

    public void setPlatform(int platform) {
        mPlatform = platform;
    }

    public int getPlatform() {
        return mPlatform;
    }
}
