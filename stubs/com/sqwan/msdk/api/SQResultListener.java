// Stand-in for the publisher SDK's result listener (the SDK is not rebuilt here).
package com.sqwan.msdk.api;

import android.os.Bundle;

public interface SQResultListener {
    void onSuccess(Bundle data);

    void onFailture(int code, String msg);
}
