package com.supersonic.eventsmodule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One logged event: its id, the time it was created and its additional data as a JSON object.
 */
public class EventData {

    private int mEventId;
    private long mTimeStamp;
    private JSONObject mAdditionalData;

    public EventData(int eventId, JSONObject additionalData) {
        // The timestamp is taken now, in epoch milliseconds, when the event is built rather than
        // when it is logged.
        this(eventId, System.currentTimeMillis(), additionalData);
    }

    /**
     * Rebuilds an event with the timestamp it was stored with.
     */
    public EventData(int eventId, long timeStamp, JSONObject additionalData) {
        mEventId = eventId;
        mTimeStamp = timeStamp;
        // The caller's object is kept, not copied, so later changes through either side show in
        // both.
        mAdditionalData = additionalData;
    }

    public int getEventId() {
        return mEventId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Returns the additional data as JSON text.
     */
    public String getAdditionalData() {
        return mAdditionalData.toString();
    }

    public void addToAdditionalData(String key, Object value) {
        try {
            mAdditionalData.put(key, value);
        } catch (JSONException e) {
            // A value JSON cannot hold, such as NaN, is only printed, and the data stays
            // unchanged.
            e.printStackTrace();
        }
    }
}
