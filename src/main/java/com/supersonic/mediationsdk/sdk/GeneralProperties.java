package com.supersonic.mediationsdk.sdk;

import org.json.JSONObject;

/**
 * The process-wide general properties (app, device) that go out with every events batch.
 */
public class GeneralProperties {

    private static GeneralProperties mInstance;

    /**
     * The properties start empty, so a batch formatted before the worker has run carries {}.
     */
    private JSONObject mProperties = new JSONObject();

    public static synchronized GeneralProperties getProperties() {
        if (mInstance == null) {
            mInstance = new GeneralProperties();
        }
        return mInstance;
    }

    public synchronized void setProperties(JSONObject properties) {
        mProperties = properties;
    }

    public synchronized JSONObject toJSON() {
        // The held object is returned, not a copy.
        return mProperties;
    }
}
