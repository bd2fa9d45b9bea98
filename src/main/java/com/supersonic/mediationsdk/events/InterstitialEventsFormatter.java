package com.supersonic.mediationsdk.events;

/**
 * Formats the interstitial events batches.
 */
public class InterstitialEventsFormatter extends BaseEventsFormatter {
}
