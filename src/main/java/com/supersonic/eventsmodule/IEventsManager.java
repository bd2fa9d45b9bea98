package com.supersonic.eventsmodule;

import android.content.Context;

/**
 * What an events manager offers its callers: logging events and the settings that govern sending.
 */
public interface IEventsManager {

    void log(EventData event);

    /**
     * In the managers' test, a threshold of 0 leaves the earlier threshold in effect.
     */
    void setBackupThreshold(int threshold);

    void setEventsUrl(String eventsUrl, Context context);

    void setIsEventsEnabled(boolean isEventsEnabled);

    void setMaxNumberOfEvents(int maxNumOfEvents);
}
