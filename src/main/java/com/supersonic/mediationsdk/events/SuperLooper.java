package com.supersonic.mediationsdk.events;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one background thread, with its looper, that runs the events module's background work.
 */
public class SuperLooper {

    private static SuperLooper mInstance;

    private Handler mHandler;

    private SuperLooper() {
        // The thread is never quit and lives for the whole process. Posted tasks run one at a
        // time, in the order posted.
        HandlerThread thread = new HandlerThread("SuperLooper");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized so that two first calls cannot start two threads.
     */
    public static synchronized SuperLooper getLooper() {
        if (mInstance == null) {
            mInstance = new SuperLooper();
        }
        return mInstance;
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
