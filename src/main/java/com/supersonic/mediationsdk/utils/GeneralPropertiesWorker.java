package com.supersonic.mediationsdk.utils;

import android.content.Context;

import com.supersonic.mediationsdk.sdk.GeneralProperties;

/**
 * Reads the general properties from the context and stores them in GeneralProperties; run on the
 * background looper.
 */
public class GeneralPropertiesWorker implements Runnable {

    private Context mContext;

    public GeneralPropertiesWorker(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        // The whole object is replaced, not merged. Until this has run, batches carry the empty
        // object.
        GeneralProperties.getProperties().setProperties(SupersonicUtils.getGeneralProperties(mContext));
    }
}
