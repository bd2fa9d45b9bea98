/*
 * Uses both managers as an app would, against the server at events.url. It logs three interstitial
 * and three rewarded video events, waits while pumping the main looper, then prints how many
 * events of each type remain stored. Nothing is asserted, and no executor is overridden as in
 * EventsManagersTest. The test therefore sleeps and idles instead of relying on sends finishing at
 * a known moment.
 */
package com.supersonic.mediationsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.mediationsdk.events.InterstitialEventsManager;
import com.supersonic.mediationsdk.events.RewardedVideoEventsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the events module, on Robolectric. Start stubs/EventsServer.java, then run
 * mvn -B test -Dtest=EventsExample -Devents.url=http://localhost:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class EventsExample {

    @Test
    public void logEvents() throws Exception {
        // Taken from the -Devents.url option, or localhost:8080 when it is not set.
        String url = System.getProperty("events.url", "http://localhost:8080/");
        Context context = RuntimeEnvironment.getApplication();
        InterstitialEventsManager interstitial = InterstitialEventsManager.getInstance();
        interstitial.setEventsUrl(url, context);
        interstitial.start(context);
        RewardedVideoEventsManager rewardedVideo = RewardedVideoEventsManager.getInstance();
        rewardedVideo.setEventsUrl(url, context);
        rewardedVideo.start(context);
        // The general properties are read on the background looper meanwhile.
        Thread.sleep(500);

        interstitial.log(new EventData(23, new JSONObject().put("placement", "Home")));
        interstitial.log(new EventData(3, new JSONObject().put("provider", "Network")));
        interstitial.log(new EventData(14, new JSONObject().put("provider", "Network")));
        rewardedVideo.log(new EventData(2, new JSONObject().put("placement", "Level_End")));
        rewardedVideo.log(new EventData(3, new JSONObject().put("provider", "Network")));
        rewardedVideo.log(new EventData(6, new JSONObject().put("provider", "Mediation")));

        // Let the main looper deliver the send results.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 100 ms give the sends about three seconds, and each idle delivers
            // whatever results have been posted so far.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The same database name and version as the managers' storage in EventsManagersTest;
        // events kept after a failed send, or not yet sent, show up in these counts.
        DataBaseEventsStorage storage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
        System.out.println("Interstitial events left stored: " + storage.loadEvents("IS").size());
        System.out.println("Rewarded video events left stored: " + storage.loadEvents("RV").size());
    }
}
