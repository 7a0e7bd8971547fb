// Stand-in for the publisher SDK's push listener (the SDK is not rebuilt here).
package com.sqwan.msdk.api;

public interface SQPushTransmitMessageListener {
    void onReceiveTransmitMessage(String transmitMsg);
}
