/*
 * Builds the batch text as {"generalProperties": ..., "events": [{eventId, timestamp, data},
 * ...]}, with events in list order. The subclasses add nothing, so both event types send this same
 * shape.
 */
package com.supersonic.mediationsdk.events;

import com.supersonic.eventsmodule.EventData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a batch of events and the general properties into the JSON text that is sent.
 */
public abstract class BaseEventsFormatter {

    public String format(ArrayList<EventData> events, JSONObject generalProperties) {
        JSONObject batch = new JSONObject();
        try {
            JSONArray eventsArray = new JSONArray();
            for (EventData event : events) {
                JSONObject eventObject = new JSONObject();
                eventObject.put("eventId", event.getEventId());
                eventObject.put("timestamp", event.getTimeStamp());
                // The stored text is parsed again so that data nests as a JSON object rather than
                // as an escaped string.
                eventObject.put("data", new JSONObject(event.getAdditionalData()));
                eventsArray.put(eventObject);
            }
            batch.put("generalProperties", generalProperties);
            batch.put("events", eventsArray);
        } catch (JSONException e) {
            // On failure, the text returned holds only what was put before the exception.
            e.printStackTrace();
        }
        return batch.toString();
    }
}
