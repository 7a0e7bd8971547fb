// Stand-in for the publisher SDK's share image (the SDK is not rebuilt here).
package com.parameters.share;

import android.graphics.Bitmap;

public class ShareImageInfo {
    private Bitmap mBitmap;

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
