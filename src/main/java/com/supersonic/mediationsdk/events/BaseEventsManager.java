package com.supersonic.mediationsdk.events;

import com.supersonic.eventsmodule.EventData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the interstitial and rewarded video events managers share.
 */
public abstract class BaseEventsManager {

    /**
     * Returns the event's "provider" field, "" when it has none.
     */
    protected String getProviderNameForEvent(EventData event) {
        try {
            // optString gives "" when "provider" is absent. A value that is not a string comes
            // back as its text.
            return new JSONObject(event.getAdditionalData()).optString("provider");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
