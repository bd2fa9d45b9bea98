/*
 * Drives both events managers through their public calls on Robolectric, against an HTTP server in
 * the same process that records each request body. Before each test, the managers' and
 * GeneralProperties' static instances are cleared by reflection, so no state carries over between
 * tests. Sends run synchronously, but their results reach the managers only when a test idles the
 * main looper. Counts of stored events are read through a separate DataBaseEventsStorage on the
 * same database name and version.
 */
package com.supersonic.mediationsdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.mediationsdk.sdk.GeneralProperties;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Both events managers as an app uses them, against a local events server.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsManagersTest {

    /**
     * One entry per request received; the list is guarded because the server's handler thread adds
     * to it.
     */
    private final List<String> mBatches = new ArrayList<>();
    /**
     * Volatile because the test thread sets it and the server thread reads it. 200 lets sends
     * succeed; a test sets 500 to make them fail.
     */
    private volatile int mStatus = 200;
    private HttpServer mServer;
    private String mUrl;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Clearing each static mInstance makes the next getInstance or getProperties build a fresh
        // object; getDeclaredField throws if a class has no such field.
        for (Class<?> singleton : Arrays.asList(InterstitialEventsManager.class,
                RewardedVideoEventsManager.class, GeneralProperties.class)) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 lets the system pick a free port, which is read back once the server is bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                synchronized (mBatches) {
                    mBatches.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(mStatus, -1);
            exchange.close();
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        mContext = RuntimeEnvironment.getApplication();
        // Sends run on the calling thread; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void interstitialTriggerSendsOneBatchWithDepthAndPlacement() throws Exception {
        InterstitialEventsManager manager = startedInterstitial();
        // Expects the four logged events to leave as one batch once the looper idles. Each should
        // carry sessionDepth 1 and the placement "Home" taken from the first event, and none
        // should remain stored.
        manager.log(event(23, "placement", "Home"));
        manager.log(event(1, "provider", "A"));
        manager.log(event(2, "provider", "A"));
        manager.log(event(14, "provider", "A"));
        idleMainLooper();

        JSONArray events = onlyBatch().getJSONArray("events");
        assertEquals(4, events.length());
        for (int i = 0; i < events.length(); i++) {
            JSONObject data = events.getJSONObject(i).getJSONObject("data");
            assertEquals(1, data.getInt("sessionDepth"));
            assertEquals("Home", data.getString("placement"));
        }
        assertEquals(0, stored("IS"));
    }

    @Test
    public void rewardedVideoSessionEndSendsAndRaisesDepth() throws Exception {
        // Expects two events sent in one batch with event id 6 first, although it was logged
        // second. It should carry the earlier placement "Level" and depth 1.
        RewardedVideoEventsManager manager = RewardedVideoEventsManager.getInstance();
        manager.setEventsUrl(mUrl, mContext);
        manager.start(mContext);
        manager.log(event(2, "placement", "Level"));
        manager.log(event(6, "provider", "Mediation"));
        idleMainLooper();

        JSONArray events = onlyBatch().getJSONArray("events");
        assertEquals(2, events.length());
        JSONObject sessionEnd = events.getJSONObject(0);
        assertEquals(6, sessionEnd.getInt("eventId"));
        assertEquals("Level", sessionEnd.getJSONObject("data").getString("placement"));
        assertEquals(1, sessionEnd.getJSONObject("data").getInt("sessionDepth"));
        assertEquals(0, stored("RV"));

        EventData next = event(7, "provider", "A");
        manager.log(next);
        // The assertion reads the caller's own EventData after log, so log is expected to write
        // sessionDepth, now 2, into that object.
        assertEquals(2, new JSONObject(next.getAdditionalData()).getInt("sessionDepth"));
    }

    @Test
    public void startSendsWhatAnEarlierRunStored() throws Exception {
        // No setEventsUrl call is made here, so start is expected to use the URL saved in
        // preferences. Two rows are left in the database as an earlier run would leave them.
        SupersonicUtils.saveDefaultISEventsURL(mContext, mUrl);
        storage().saveEvents(Arrays.asList(event(23, "placement", "Home"), event(1, "provider", "A")), "IS");

        InterstitialEventsManager.getInstance().start(mContext);
        idleMainLooper();

        JSONObject batch = onlyBatch();
        assertEquals(2, batch.getJSONArray("events").length());
        // The batch must carry the app's package name, so start is expected to have loaded the
        // general properties before this send.
        assertEquals(mContext.getPackageName(),
                batch.getJSONObject("generalProperties").getString("appPackageName"));
        assertEquals(0, stored("IS"));
    }

    @Test
    public void settingsGovernWhatIsSentAndStored() throws Exception {
        InterstitialEventsManager manager = startedInterstitial();
        // A batch still reaches mUrl later in this test, so an empty URL is expected not to
        // replace the one set earlier.
        manager.setEventsUrl("", mContext);

        // While disabled, a logged event is expected to be neither sent nor stored.
        manager.setIsEventsEnabled(false);
        manager.log(event(14, "provider", "A"));
        idleMainLooper();
        assertEquals(0, mBatches.size());
        assertEquals(0, stored("IS"));
        manager.setIsEventsEnabled(true);

        // The threshold 0 is expected to be ignored, leaving 2: one log stores nothing, and the
        // second stores both events.
        manager.setBackupThreshold(2);
        manager.setBackupThreshold(0);
        manager.log(event(1, "provider", "A"));
        assertEquals(0, stored("IS"));
        manager.log(event(1, "provider", "A"));
        assertEquals(2, stored("IS"));

        // -1 is expected to be ignored, leaving 3: the third log should send all three events and
        // empty the table.
        manager.setMaxNumberOfEvents(3);
        manager.setMaxNumberOfEvents(-1);
        manager.log(event(1, "provider", "A"));
        idleMainLooper();
        assertEquals(3, onlyBatch().getJSONArray("events").length());
        assertEquals(0, stored("IS"));
    }

    @Test
    public void failedSendKeepsTheBatchForTheNextTrigger() throws Exception {
        InterstitialEventsManager manager = startedInterstitial();
        // With a 500 response, the batch reaches the server once, yet both events are expected to
        // stay stored.
        mStatus = 500;
        manager.log(event(23, "placement", "Home"));
        manager.log(event(14, "provider", "A"));
        idleMainLooper();
        assertEquals(1, mBatches.size());
        assertEquals(2, stored("IS"));

        mStatus = 200;
        // Clearing the list lets onlyBatch see just the retry, which should carry the two kept
        // events plus the new one, 3 in all.
        mBatches.clear();
        manager.log(event(14, "provider", "A"));
        idleMainLooper();
        assertEquals(3, onlyBatch().getJSONArray("events").length());
        assertEquals(0, stored("IS"));
    }

    @Test
    public void clearEventsRemovesOnlyItsTypeUpToTheTimestamp() {
        DataBaseEventsStorage storage = storage();
        // Two interstitial rows at 100 and 200 and one rewarded video row at 100; clearing
        // interstitial rows up to 100 should leave only the one at 200 and the rewarded video row.
        storage.saveEvents(Arrays.asList(new EventData(1, 100, new JSONObject()),
                new EventData(1, 200, new JSONObject())), "IS");
        storage.saveEvents(Arrays.asList(new EventData(1, 100, new JSONObject())), "RV");

        storage.clearEvents("IS", 100);

        List<EventData> interstitial = storage.loadEvents("IS");
        assertEquals(1, interstitial.size());
        assertEquals(200, interstitial.get(0).getTimeStamp());
        assertEquals(1, storage.loadEvents("RV").size());
    }

    private InterstitialEventsManager startedInterstitial() {
        InterstitialEventsManager manager = InterstitialEventsManager.getInstance();
        manager.setEventsUrl(mUrl, mContext);
        manager.start(mContext);
        return manager;
    }

    private static EventData event(int eventId, String key, String value) throws Exception {
        // The event is stamped with the current time and given one-key data.
        return new EventData(eventId, new JSONObject().put(key, value));
    }

    private DataBaseEventsStorage storage() {
        // A higher version than the file's would run onUpgrade, which drops every stored row.
        return new DataBaseEventsStorage(mContext, "supersonic_sdk.db", 5);
    }

    private int stored(String type) {
        // The helper is closed after each count, so no open helper is left behind.
        try (DataBaseEventsStorage storage = storage()) {
            return storage.loadEvents(type).size();
        }
    }

    private JSONObject onlyBatch() throws Exception {
        // Exactly one request must have arrived before its body is parsed.
        assertEquals(1, mBatches.size());
        return new JSONObject(mBatches.get(0));
    }

    private static void idleMainLooper() {
        // Runs the messages queued on the main looper, among them each sender's onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
