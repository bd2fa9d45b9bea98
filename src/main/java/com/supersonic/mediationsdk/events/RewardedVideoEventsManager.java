/*
 * Collects rewarded-video analytics events through log, adds the session depth and last known
 * placement, and sends them through EventsSender. Sends happen in batches that combine memory with
 * events stored under the "RV" tag. A send starts on a trigger event or when the running count
 * reaches the limit; otherwise memory is saved to the database once the backup threshold is met.
 * Storage is attached by start, not by getInstance, so until start runs log only keeps events in
 * memory. On a failed send the memory batch is written to the database for a later attempt.
 */
package com.supersonic.mediationsdk.events;

import android.content.Context;
import android.text.TextUtils;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.eventsmodule.EventsSender;
import com.supersonic.eventsmodule.IEventsManager;
import com.supersonic.eventsmodule.IEventsSenderResultListener;
import com.supersonic.mediationsdk.sdk.GeneralProperties;
import com.supersonic.mediationsdk.utils.GeneralPropertiesWorker;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoEventsManager extends BaseEventsManager implements IEventsManager {

    private static RewardedVideoEventsManager mInstance;

    // Constants
    private final String DEFAULT_EVENTS_URL = "https://outcome.supersonicads.com/mediation/";

    // Local members
    private ArrayList<EventData> mLocalEvents;
    private String mServerUrl;
    /**
     * Null until start or the context constructor sets it; while null, log only appends to
     * mLocalEvents.
     */
    private DataBaseEventsStorage mDbStorage;
    /**
     * Events logged since the last successful send; reset on success to stored plus in-memory
     * count.
     */
    private int mTotalEvents;
    /**
     * Starts at 1 and is written into each logged event; grows by one after each event id 6 from
     * the "Mediation" provider.
     */
    private int mSessionDepth;
    private String mCurrentPlacement;
    private RewardedVideoEventsFormatter mRVFormatter;
    private boolean mIsEventsEnabled = true;
    /** The number of events before sending, the default is 100. */
    private int mMaxNumberOfEvents = 100;
    private int mBackupThreshold = 1;
    /**
     * Guards against starting a second batch from log while EventsSender has not yet reported a
     * result.
     */
    private boolean mEventsSendInProgress = false;


    private RewardedVideoEventsManager () {
        initState();
    }

    private RewardedVideoEventsManager(Context context) {
        initState();
        mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
    }

    /**
     * Synchronized, so two threads calling this at once get the same instance.
     */
    public static synchronized RewardedVideoEventsManager getInstance (){
        if (mInstance == null){
            mInstance = new RewardedVideoEventsManager();
        }
        return mInstance;
    }

    private void initState(){
        mSessionDepth = 1;
        mLocalEvents = new ArrayList<>();
        mTotalEvents = 0;
        mCurrentPlacement = "";
        mRVFormatter = new RewardedVideoEventsFormatter();
    }

    private void setCurrentPlacement(String placement){
        if (TextUtils.isEmpty(placement)){
            mCurrentPlacement = "";
        } else {
            mCurrentPlacement = placement;
        }
    }

    /**
     * Example: with threshold 3, two non-triggering events stay in memory and the third causes all
     * three to be saved and the list cleared.
     */
    private boolean shouldBackupEventsToDb(ArrayList<EventData> localEvents) {
        if (localEvents != null){
            return localEvents.size() >= mBackupThreshold;
        } else {
            return false;
        }

    }

    /**
     * Example: with the default limit of 100, the hundredth event since the last success triggers
     * a send even if its id is neither 14 nor 6.
     */
    private boolean shouldSendEvents(EventData event) {
        return event.getEventId() == 14
                || (event.getEventId() == 6
                && "Mediation".equals(getProviderNameForEvent(event)))
                || (mTotalEvents >= mMaxNumberOfEvents) ;
    }

    @Override
    public synchronized void log(EventData event){
        if (event != null && mIsEventsEnabled) {

            // Add the session depth to all events
            event.addToAdditionalData("sessionDepth", mSessionDepth);

            // Event ids 2 and 10 set the placement from their own data; a missing key gives "" and
            // a parse failure leaves null, both of which clear it.
            if (event.getEventId() == 2
                    || event.getEventId() == 10) {
                String placement = null;
                try {
                    JSONObject jsonObject = new JSONObject(event.getAdditionalData());
                    placement = jsonObject.optString("placement");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setCurrentPlacement(placement);

            } else {
                // All other events receive the last placement when one is known.
                if (!TextUtils.isEmpty(mCurrentPlacement)) {

                    event.addToAdditionalData("placement", mCurrentPlacement);
                }
            }
            mLocalEvents.add(event);
            mTotalEvents += 1;

            if (mDbStorage != null) {
                // While a send is in progress a triggering event remains in memory without a
                // backup, since the backup branch only handles non-triggering events.
                if (shouldSendEvents(event)){
                    if (!mEventsSendInProgress) {
                        // Copy kept for sending and for saving on failure, because mLocalEvents is
                        // emptied right away for new events.
                        final ArrayList<EventData> tempLocalEvents = new ArrayList<>(mLocalEvents);
                        mLocalEvents.clear();
                        // Captured before the load and used by clearEvents on success, limiting
                        // deletion to what was stored when this batch was read.
                        final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");
                        ArrayList<EventData> dbEvents = mDbStorage.loadEvents("RV");

                        ArrayList<EventData> allEvents = new ArrayList<EventData>(tempLocalEvents);
                        allEvents.addAll(dbEvents);
                        if (allEvents.size() > 0) {
                            mEventsSendInProgress = true;
                            String formattedData = mRVFormatter.format(allEvents, GeneralProperties.getProperties().toJSON());
                            EventsSender sender = new EventsSender(new IEventsSenderResultListener() {
                                @Override
                                public void onEventsSenderResult(boolean success) {
                                    if (success) {
                                        mDbStorage.clearEvents("RV", latestEventTimestamp);
                                        ArrayList<EventData> dbEvents = mDbStorage.loadEvents("RV");
                                        // Stored events left after clearing plus events logged
                                        // during the send.
                                        mTotalEvents = dbEvents.size() + mLocalEvents.size();
                                    } else {
                                        // Only the memory copy needs saving; stored events were
                                        // not removed and will join the next batch.
                                        mDbStorage.saveEvents(tempLocalEvents, "RV");
                                    }
                                    mEventsSendInProgress = false;
                                }
                            });
                            sender.execute(formattedData, mServerUrl);
                        }
                    }
                } else {
                    // Back up the cached events to the database once the threshold is reached
                    if (shouldBackupEventsToDb(mLocalEvents)){
                        mDbStorage.saveEvents(mLocalEvents, "RV");
                        mLocalEvents.clear();
                    }
                }
            }

            // Incremented after the event is recorded, so the triggering event keeps the old
            // depth.
            if (event.getEventId() == 6) {
                if ("Mediation".equals(getProviderNameForEvent(event)))
                    mSessionDepth++;
            }
        }
    }

    @Override
    public void setBackupThreshold(int threshold) {
        if (threshold > 0) {
            mBackupThreshold = threshold;
        }
    }

    @Override
    public void setEventsUrl(String eventsUrl, Context context){
        // Empty URLs are ignored; a valid one is persisted and later read back by start instead of
        // DEFAULT_EVENTS_URL.
        if (!TextUtils.isEmpty(eventsUrl)) {
            mServerUrl = eventsUrl;
            SupersonicUtils.saveDefaultRVEventsURL(context, eventsUrl);
        }
    }

    @Override
    public void setIsEventsEnabled(boolean isEventsEnabled){
        mIsEventsEnabled = isEventsEnabled;
    }

    @Override
    public void setMaxNumberOfEvents(int maxNumOfEvents){
        if (maxNumOfEvents > 0) {
            mMaxNumberOfEvents = maxNumOfEvents;
        }
    }

    public synchronized void start (final Context context){

        if (mInstance == null){
            mInstance = new RewardedVideoEventsManager(context);
        }

        mInstance.mServerUrl = SupersonicUtils.getDefaultRVEventsURL(context, DEFAULT_EVENTS_URL);

        // Stored events are sent here only when storage is created in this call, as for an
        // instance from getInstance; general properties come from SupersonicUtils.
        if (mInstance.mDbStorage == null) {
            mInstance.mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
            if (!mEventsSendInProgress) {
                JSONObject generalProperties = SupersonicUtils.getGeneralProperties(context);

                final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");

                ArrayList<EventData> dbEvents = mInstance.mDbStorage.loadEvents("RV");
                if (dbEvents.size() > 0) {
                    mEventsSendInProgress = true;
                    if (mInstance.mRVFormatter == null) {
                        mInstance.mRVFormatter = new RewardedVideoEventsFormatter();
                    }
                    String formattedData = mInstance.mRVFormatter.format(dbEvents, generalProperties);
                    EventsSender sender = new EventsSender(new IEventsSenderResultListener() {
                        @Override
                        public void onEventsSenderResult(boolean success) {
                            // Failure needs no save because these events were never removed from
                            // the database.
                            if (success) {
                                mDbStorage.clearEvents("RV", latestEventTimestamp);
                            }
                            mEventsSendInProgress = false;
                        }
                    });
                    sender.execute(formattedData, mInstance.mServerUrl);
                }
            }
        }

        // update general properties in a background thread
        SuperLooper.getLooper().post(new GeneralPropertiesWorker(context));
    }
}
