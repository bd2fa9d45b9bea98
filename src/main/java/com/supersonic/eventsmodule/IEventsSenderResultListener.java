package com.supersonic.eventsmodule;

/**
 * Told on the main thread whether an EventsSender delivered its batch.
 */
public interface IEventsSenderResultListener {

    /**
     * false covers both a non-200 answer and any exception.
     */
    void onEventsSenderResult(boolean success);
}
