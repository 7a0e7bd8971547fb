// Stand-in for the publisher SDK's app configuration (the SDK is not rebuilt here).
package com.sqwan.msdk.api;

public class SQAppConfig {
    private final String mGameid;
    private final String mPartner;
    private final String mRefer;

    public SQAppConfig(String gameid, String partner, String refer) {
        mGameid = gameid;
        mPartner = partner;
        mRefer = refer;
    }

    public String getGameid() {
        return mGameid;
    }

    public String getPartner() {
        return mPartner;
    }

    public String getRefer() {
        return mRefer;
    }
}
