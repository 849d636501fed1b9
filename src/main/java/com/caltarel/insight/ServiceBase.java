package com.caltarel.insight;

import android.content.Context;

/**
 * Holds the one video service of the process. initService makes it the first time it is called.
 */
public class ServiceBase {
    private static final ServiceBase mServiceBase = new ServiceBase();
    private VideoService mVideoService;

    public static ServiceBase getServcieBase() {
        return mServiceBase;
    }

    public synchronized void initService(Context context) {
        if (mVideoService == null) {
            mVideoService = new VideoService(context);
        }
    }

    public synchronized VideoService getVideoService() {
        return mVideoService;
    }
}
