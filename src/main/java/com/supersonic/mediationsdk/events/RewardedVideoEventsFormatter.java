package com.supersonic.mediationsdk.events;

/**
 * Formats the rewarded video events batches.
 */
public class RewardedVideoEventsFormatter extends BaseEventsFormatter {
}
