/*
 * StreamController fetches road events near a position from the events server, works out which
 * ones are new since the last fetch, and reports them to registered Handler.Callback listeners. It
 * also submits user reports, applying a proximity check and a 300 s rate limit, and fills in
 * street, city and country for stored events by geocoding. The network work runs in DataSender's
 * doInBackground, and results are sent to the callbacks from onPostExecute and onProgressUpdate.
 * The instance fields location, type, newList, newEventsOnlyList and newEventsOnlyFull, together
 * with the static oldList, carry state from one task to the next. A position must be given through
 * getNewEvents or sendNewEvent before the task starts.
 */
package com.zalnomex.roadradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.zalnomex.data_structures.EventDataStruct;
import com.zalnomex.data_structures.StreetCityAddr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Besides notifying its own callbacks, the controller listens for message 40, a settings change
 * that updates one per-type radius.
 */
public class StreamController implements Handler.Callback{

    /**
     * These are the message what-codes sent to callbacks. OBTAIN_NEW_EVENTS carries oldList,
     * OBTAIN_FOUND_ADDRESS carries one geocoded event, and OBTAIN_ONLY_NEW_FULL_EVENTS carries the
     * list of new events that have addresses.
     */
    private final int OBTAIN_NEW_EVENTS = 10;
    private final int SERVER_GET_RESULTS = 11;
    private final int OBTAIN_ADDRESS = 16;
    private final int OBTAIN_FOUND_ADDRESS = 17;
    private final int OBTAIN_ONLY_NEW_FULL_EVENTS = 18;

    /**
     * Only the first controller constructed is stored here, and later constructions leave it
     * unchanged.
     */
    private static StreamController instance = null;
    private boolean getAddressesYet = false;

    /**
     * This is 0 while an address pass runs and 1 once its loop ends. onProgressUpdate reads it
     * when the update is delivered on the main thread, not when it was published.
     */
    private int finishedGettingAddress = 0;
    private MainActivity content;

    /**
     * This one-element output buffer is reused by getDistance and setDistance for
     * Location.distanceBetween, so each call overwrites the previous result.
     */
    private float[] distance;
    private Long lastSentTime;      // unix time of the last report sent, for the 300 s rule
    private Long secondSendTime;    // unix time of the second report asked for

    /**
     * This is the current position used by the distance helpers and copied into each DataSender
     * when it is created.
     */
    private LatLng location;
    private int type;
    private boolean isInternational;
    /**
     * This is filled by geocoding at the start of each getEvents task. It is sent to callbacks as
     * message 21 and used by getLocalListIfSet, where null keeps every event.
     */
    private String localCountry;
    /**
     * This placeholder text is used for street and city when geocoding returns a body but the
     * parser yields no address.
     */
    private String stringNoFound;

    private boolean firstTimeBlocked = true;
    /**
     * isUpdated sets this when the fetched list size differs from oldList. Only getEvents
     * onPostExecute resets it.
     */
    private boolean changedListsSizes = false;

    public String tag = "StreamController";
    /**
     * Because oldList is static, it is shared by every instance. It holds the last fetched list
     * sorted by distance, with locally sent reports prepended at index 0.
     */
    private static List<EventDataStruct> oldList = new ArrayList<>();
    private List<EventDataStruct> newList;
    /**
     * These are events of newList whose location matched nothing in oldList. isUpdated rebuilds
     * this list on every fetch.
     */
    private List<EventDataStruct> newEventsOnlyList;
    /**
     * This is the subset of new events that passed needNotify and got an address. It is null when
     * notifications are off or on first load.
     */
    List<EventDataStruct> newEventsOnlyFull;
    Handler.Callback cbForInstance;
    SharedPreferences settings;

    // array for callbacks
    List<Handler.Callback> callBacks = new ArrayList<>();

    // radius
    private int radiusType1Value;
    /**
     * Radii are in the same unit as event distances, km or miles, with a default of 20. The
     * index-to-type mapping follows needNotify: 1 police (8), 2 radar (10), 3 stat radar (5), 4
     * traffic jam (11), 5 accident (9), 6 restrict (12).
     */
    private int radiusType2Value;
    private int radiusType3Value;
    private int radiusType4Value;
    private int radiusType5Value;
    private int radiusType6Value;

    /**
     * This counts fetches for which isUpdated returned true.
     */
    int updatedCount = 0;

    /**
     * WsdApp.mainActivity must already be set, because its resources and preferences are read
     * here. The given callbacks replace any earlier ones.
     */
    public StreamController(Handler.Callback ... callBacks) {

        content = WsdApp.mainActivity;
        stringNoFound = content.getResources().getString(R.string.no_found);

        distance = new float[1];
        newList = new ArrayList<>();
        newEventsOnlyList = new ArrayList<>();

        // Radius and warning preferences are read from this file on every call that consults
        // settings. Only the radii are cached, and message 40 keeps them current.
        settings = content.getSharedPreferences("wsd_user_settings", Context.MODE_PRIVATE);
        radiusType1Value = settings.getInt("radius_type_1",20);
        radiusType2Value = settings.getInt("radius_type_2",20);
        radiusType3Value = settings.getInt("radius_type_3",20);
        radiusType4Value = settings.getInt("radius_type_4",20);
        radiusType5Value = settings.getInt("radius_type_5",20);
        radiusType6Value = settings.getInt("radius_type_6",20);

        // implementing callback for notify Arraylist array
        this.callBacks.clear();
        for (Handler.Callback cb : callBacks) {
            this.callBacks.add(cb);
        }


        if (instance == null) {
            instance = this;
        }
    }

    /**
     * This replaces the whole callback list, so listeners not passed again stop receiving
     * messages.
     */
    public void setCallbacks(Handler.Callback ... callBacks) {
        // implementing callback for notify Arraylist array
        this.callBacks.clear();
        for (Handler.Callback cb : callBacks) {
            this.callBacks.add(cb);
        }
    }

    /**
     * This returns null until a controller has been constructed.
     */
    public static StreamController getInstance() {
        return instance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(tag,"handlerMessage , what:" + msg.what + " , radius type:" + msg.obj);

        switch (msg.what) {
            case 40: // changed settings
                switch (msg.arg1) {
                    case 1:
                        radiusType1Value = (int) msg.obj;
                        break;
                    case 2:
                        radiusType2Value = (int) msg.obj;
                        break;
                    case 3:
                        radiusType3Value = (int) msg.obj;
                        break;
                    case 4:
                        radiusType4Value = (int) msg.obj;
                        break;
                    case 5:
                        radiusType5Value = (int) msg.obj;
                        break;
                    case 6:
                        radiusType6Value = (int) msg.obj;
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * The position is stored first, because the new DataSender snapshots it when constructed.
     */
    public void getNewEvents(LatLng location) {
        this.location = location;
        Log.d(tag,"getNewEvents() called");
        new DataSender("getEvents").execute();
    }

    /**
     * cbForInstance receives one OBTAIN_FOUND_ADDRESS message per event that is geocoded
     * successfully.
     */
    public void getNewAddresses(Handler.Callback cbForInstance) {
        this.cbForInstance = cbForInstance;
        Log.d(tag,"getNewAddresses() called");
        new DataSender("getNewAddresses").execute();
    }

    /**
     * Both fields must be set before the task is created, since DataSender copies location and
     * type at construction.
     */
    public void sendNewEvent(LatLng location, int type) {
        this.location = location;
        this.type = type;
        Log.d(tag,"sendNewEvent() called");
        new DataSender("sendEvent").execute();
    }

    /* Sort events by distance; events with the same distance collapse into one */
    private List<EventDataStruct> getSortedEvents(List<EventDataStruct> unsorted) {
        // When two events share a distance, the later one in input order overwrites the earlier.
        // For example, distances 1.5 (A), 0.8 (B) and 1.5 (C) give [B, C].
        HashMap<Float, EventDataStruct> eventsFull = new HashMap<>();
        for (EventDataStruct struct : unsorted) {
            eventsFull.put(struct.getDistance(), struct);
        }
        Log.d(tag,"getSortedEvents eventsFull:" + eventsFull.size());

        // A TreeMap orders its Float keys ascending, so the nearest event comes first.
        Map<Float, EventDataStruct> sortedEvents = new TreeMap<>(eventsFull);
        Log.d(tag,"getSortedEvents sortedMap:" + sortedEvents.size());

        List<EventDataStruct> sortedList = new ArrayList<>(sortedEvents.values());
        Log.d(tag,"getSortedEvents sortedList:" + sortedList.size());

        return sortedList;
    }

    /* Getting distance in meters betwen given coordinates  */
    private float getDistanceBetween(LatLng first, LatLng second) {
        // This uses a local buffer rather than the shared field and returns raw meters, with no
        // unit conversion.
        float[] distance = new float[1];
        Location.distanceBetween(first.latitude, first.longitude,
                second.latitude, second.longitude, distance);
        return distance[0];
    }

    /* Getting converted distance and set in miles or km unit used system
     * of current gps location */
    private float getDistance(EventDataStruct struct) {
        // The result is meters divided by 1000, multiplied by 0.62137 when is_km_unit is false.
        // For example, 2500 m gives 2.5 km, or about 1.553 miles.
        Location.distanceBetween(location.latitude, location.longitude,
                struct.getLocation().latitude, struct.getLocation().longitude, distance);

        float distanceSetUnit = 1;
        if (!settings.getBoolean("is_km_unit", true))
            distanceSetUnit = 0.62137f;

        return (distance[0] * distanceSetUnit / 1000);
    }

    /* Setting distance in km or miles from current gps location */
    private EventDataStruct setDistance(EventDataStruct struct) {
        // This uses the same conversion as getDistance but writes the value into the struct and
        // returns that same object.
        Location.distanceBetween(location.latitude, location.longitude,
                struct.getLocation().latitude, struct.getLocation().longitude, distance);

        float distanceSetUnit = 1;
        if (!settings.getBoolean("is_km_unit", true))
            distanceSetUnit = 0.62137f;
        struct.setDistance((distance[0] * distanceSetUnit / 1000));

        return struct;
    }

    /* getting only local countries local events if global notify are disabled */
    private List<EventDataStruct> getLocalListIfSet(List<EventDataStruct> eventsList) {

        // The preference is reread on every call, so a toggle takes effect on the next
        // notification.
        isInternational = settings.getBoolean("is_international_warn", true);

        // The input is returned unchanged when international warnings are on or no alert list
        // exists.
        if (isInternational || newEventsOnlyFull == null || newEventsOnlyFull.size() <= 0)
            return eventsList;

        List<EventDataStruct> newLocalList = new ArrayList<>();

        for (EventDataStruct event : eventsList) {
            // An event is kept when either its country or the local country is unknown. Only
            // events with both values known and different are dropped.
            if (localCountry != null && event.getCountry() != null) {
                if (event.getCountry().equals(localCountry))
                    newLocalList.add(event);
            } else {
                newLocalList.add(event);
            }
        }
        return newLocalList;
    }

    /** Getting local country by geocoding given position. Country is used for
     * non international warnings **/
    private String getLocalCountry(LatLng position) {
        // This returns null when the geocode response is null or empty. Otherwise it returns
        // whatever the parser extracts.
        String localCountry = null;
        String requestString = Config.geocodeServer + "?latlng="
                + position.latitude + "," + position.longitude
                + "&location_type=ROOFTOP&result_type=street"
                + "_address&key=YOUR_GOOGLE_MAPS_API_KEY";
        String jsonResultString = new ServerCall().executeHttpGetRequestJson(requestString);
        if (jsonResultString != null && !jsonResultString.isEmpty())
            localCountry = new JsonParser().getCountryFromJson(jsonResultString);
        return localCountry;
    }

    /**
     * Checking for change from old array list... generating new array and
     * setting distance for new event if exists.
     */

    private boolean isUpdated() {
        // Events are matched by location in a nested loop, so the cost grows with newList size
        // times oldList size.
        boolean isUpdated = false;
        newEventsOnlyList.clear();

        Log.d(tag,"oldList size:" + oldList.size() + ", newList size:" + newList.size());

        // This flag stays set until onPostExecute clears it. A size change alone makes the method
        // return true even when every fetched event matched, for example when the old list had 5
        // events and the new one has 4 that all match.
        if (newList.size() != oldList.size())
            changedListsSizes = true;

        boolean isNew;
        int i = 0;

        for (EventDataStruct newEvent : newList) {
            isNew = true;
            for (EventDataStruct event : oldList) {
                if ((newEvent.getLocation()).equals(event.getLocation())) {

                    // The matched old object takes this slot in newList with a fresh distance, so
                    // street, city and country gathered earlier are kept.
                    event.setDistance(getDistance(newEvent));
                    newList.set(i, event);
                    isNew = false;
                    break;
                }
            }
            // An unmatched event is collected as new and gets its distance set in place before it
            // is stored back.
            if (isNew) {
                Log.d(tag,"comming new Event !: " + newEvent.getLocation());
                isUpdated = true;
                newEventsOnlyList.add(newEvent);
                newList.set(i, setDistance(newEvent));
            }
            i++;
        }
        // check if maybe is not same last element and all others are same
        if (!isUpdated && changedListsSizes)
            isUpdated = true;

        Log.d(tag,"isUpdated:" + isUpdated + ", newEventsOnlyList size: " + newEventsOnlyList.size());
        return isUpdated;
    }

    /* Getting address structure and putting populated struct
     * If is not possible get address - discard event */
    private List<EventDataStruct> getPopulatedListWithAddress(List<EventDataStruct> list) {
        // Filtering by needNotify comes before the geocode call, so only events within their
        // radius cost a network request. The method must run off the main thread.
        List<EventDataStruct> populatedList = new ArrayList<>();
        StreetCityAddr address;

        for (EventDataStruct event : list) {
            // Necessary lowest distance from filtered global settings
            // for the needNotify method
            if (needNotify(event)) {
                address = getAddrFromLocation(event.getLocation());
                // The address is null only when the geocode response was null or empty. A body
                // that fails to parse yields placeholders, and such an event is kept.
                if (address != null) {
                    event.setStreet(address.getStreet());
                    event.setCity(address.getCity());
                    populatedList.add(event);
                } else
                    Log.d(tag,"NO SUCCES FOUND ADDRESS !: " + event.getLocation());
            }
        }
        return populatedList;
    }

    /**
     * Each type pairs a preference switch with its radius, and a warning is enabled unless set
     * false. For example, a radar 15 units away with radius_type_2 at 20 notifies, and one at 25
     * does not. Unlisted types always return false.
     */
    private boolean needNotify(EventDataStruct event) {
        boolean needNotify = false;

        switch (event.getType()) {
            case 10: // radar
                if (settings.getBoolean("radarWarn", true)
                        && event.getDistance() <= radiusType2Value)
                    needNotify = true;
                break;
            case 9: // accident
                if (settings.getBoolean("accidentWarn", true)
                        && event.getDistance() <= radiusType5Value)
                    needNotify = true;
                break;
            case 8: // police
                if (settings.getBoolean("patrol_warn", true)
                        && event.getDistance() <= radiusType1Value)
                    needNotify = true;
                break;
            case 12: // restrict
                if (settings.getBoolean("restrictWarn", true)
                        && event.getDistance() <= radiusType6Value)
                    needNotify = true;
                break;
            case 11: // traffic jam
                if (settings.getBoolean("trafficJamWarn", true)
                        && event.getDistance() <= radiusType4Value)
                    needNotify = true;
                break;
            case 5: // stat radar
                if (settings.getBoolean("statRadarWarn", true)
                        && event.getDistance() <= radiusType3Value)
                    needNotify = true;
                break;
        }
        return needNotify;
    }

    /**
     * The action string is compared by reference, so only the same literal passes. The request
     * runs on a fresh thread, and its response is discarded.
     */
    public void getForNewEvents(String action) {
        Log.d(tag,"getForNewEvents() called");

        if (action == "getEvents") {
            new Thread(new Runnable() {     // no network on the main thread
                @Override
                public void run() {
                    new ServerCall().executeHttpPostRequestJson(Config.eventsServer,
                            new JsonParser().getJsonEvents(location));
                }
            }).start();
        }
    }

    /**
     * doInBackground runs on a worker thread, while onPostExecute and onProgressUpdate run on the
     * main thread. The three public methods supply the action literals that the branches compare
     * by reference.
     */
    private class  DataSender extends AsyncTask<String,EventDataStruct,String> {
        // taken when the task is made, so a later call does not change what this one uses
        private final LatLng location = StreamController.this.location;
        private final int type = StreamController.this.type;
        /**
         * allowSend and timeLimitSend decide which result message onPostExecute sends for
         * sendEvent. Both default to false, so when the address lookup fails, onPostExecute
         * reports message 34.
         */
        boolean allowSend;
        String jsonResultString;
        boolean timeLimitSend;
        String action;

        public DataSender(String action) {
            this.action = action;
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(tag,"doInBackground() invoked");

            if (action == "getEvents") {
                // The local country is geocoded before the fetch so that onPostExecute can send it
                // and filter alerts with it.
                localCountry = getLocalCountry(location);
                Log.d(tag,"dataToSend:" + new JsonParser().getJsonEvents(location));

                jsonResultString = new ServerCall().executeJsonHttpPostRequestJson(Config.eventsServer,
                        new JsonParser().getJsonEvents(location));
                if (jsonResultString != null) {
                    Log.d(tag, "jsonResultString:" + jsonResultString);
                    // The fetched list replaces the shared newList, which isUpdated then compares
                    // against oldList.
                    newList = new JsonParser().getEventListFromJson(jsonResultString);

                    // Earlier alerts are cleared so they cannot be sent again with this fetch.
                    if (newEventsOnlyFull != null)
                        newEventsOnlyFull.clear();

                    // populated new some events for notification
                    if (isUpdated()) {
                        Log.d(tag,"is Updated ! ");
                        updatedCount++;

                        //first time load is set oldList and newList same..
                        if (oldList == null) {
                            newEventsOnlyList = newList;
                            Log.d(tag,"oldList == null !");
                        }

                        // setting type of notify - global notification or specific
                        if (MainActivity.notificationsEnabled && !MainActivity.firstTimeLoadData && newEventsOnlyList.size() > 0) {
                            // getting addresses for new events for alert
                            newEventsOnlyFull = getPopulatedListWithAddress(newEventsOnlyList);

                            Log.d(tag,"newEventsOnlyList: " + newEventsOnlyList.size()
                                    + ", newEventsOnlyFull:" + newEventsOnlyFull.size());
                        } else {
                            // Null tells onPostExecute and getLocalListIfSet that there is nothing
                            // to alert.
                            newEventsOnlyFull = null;
                        }
                    } else
                        Log.d(tag,"is not Updated !");

                    // oldList becomes a distance-sorted copy in which events sharing a distance
                    // collapse to one. An empty result is assigned directly.
                    if (newList.size() > 0)
                        oldList = getSortedEvents(newList);
                    else
                        oldList = newList;

                    Log.d(tag,"oldList size:" + oldList.size());
                } else if (newEventsOnlyFull != null)
                    newEventsOnlyFull.clear();      // a failed fetch brings nothing new to alert
            } else if (action == "sendEvent") {
                timeLimitSend = false;
                StreetCityAddr address;
                // The time is taken in seconds so it can be compared with the 300 s limit.
                Long currTime = System.currentTimeMillis()/1000;

                address = getAddrFromLocation(location);
                if(address != null) {
                    // The reported position goes through ConvertHelper.round with 5 decimal
                    // places, and the address fields come from the geocode result.
                    EventDataStruct eventStruct = new EventDataStruct (
                            getRoundedLocation(location, 5), type,
                            address.getStreet(), address.getCity(),
                            address.getCountry(), 0, true);

                    // allow send if should be this location covered by event from server
                    // overall old list is at first started same as new list, as filling by instance
                    allowSend = false;

                    // Sending starts out allowed when no events are known or after the first load.
                    // The loop below can change this.
                    if (oldList.size() == 0 || !MainActivity.firstTimeLoadData)
                        allowSend = true;

                    // oldList is sorted ascending, so the loop stops at the first event beyond 100
                    // distance units. For example, an event of the same type on the same street 50
                    // m away blocks the report, while the first qualifying event 100 m or more
                    // away allows it.
                    for (EventDataStruct event : oldList) {
                        // is sorted by distance
                        if (event.getDistance() > 100)
                            break;

                        // Events of type -1 or without a street are skipped and do not affect the
                        // decision.
                        if (event.getType() != -1 && event.getStreet() != null) {
                            // if getted event is same, check distance
                            if (getDistanceBetween(location, event.getLocation()) < 100) {
                                if (address.getStreet().equals(event.getStreet()) && event.getType() == type) {
                                    allowSend = false;
                                    Log.d(tag,"Not allowed send alert at this location !");
                                    break;
                                }
                            } else {
                                allowSend = true;
                                break;
                            }
                        }
                    }
                    if (allowSend) {
                        Log.d(tag,"Allowed send alert at this location.");

                        // The first allowed call sets lastSentTime and sends at once. A later call
                        // sets secondSendTime, and after that every call goes through the 300 s
                        // check below. For example, a send at 1000 s, a call at 1200 s that is
                        // refused (message 33), then a call at 1400 s that sends and moves
                        // lastSentTime to 1400.
                        if (lastSentTime == null)
                            lastSentTime = currTime;
                        else {
                            if (secondSendTime == null)
                                secondSendTime = currTime;
                        }
                        if (lastSentTime == null || secondSendTime == null) {
                            // send first and second..
                            jsonResultString = new ServerCall().executeHttpPostRequestJson(
                                    Config.eventsServer + "/add/",
                                    new JsonParser().getJsonEventToSend(eventStruct.getLocation(), type));

                            Log.d(tag,"added new eventStruct:" + eventStruct.getStreet() + ", " + eventStruct.getCity()
                                    + ", " + eventStruct.getCountry());
                            // On success the report is prepended, so the next proximity check sees
                            // it first.
                            if (jsonResultString != null)
                                oldList.add(0, eventStruct);
                            else
                                lastSentTime = null;     // nothing was sent
                        }
                        if (lastSentTime != null && secondSendTime != null) {
                            if ((currTime - lastSentTime) > 300) {
                                // the last report was sent over 300 s ago
                                jsonResultString = new ServerCall().executeHttpPostRequestJson(
                                        Config.eventsServer + "/add/",
                                        new JsonParser().getJsonEventToSend(eventStruct.getLocation(), type));
                                if (jsonResultString != null) {
                                    oldList.add(0, eventStruct);
                                    lastSentTime = currTime;     // the last event sent
                                }
                            } else {
                                timeLimitSend = true;
                                Log.d(tag,"OVER_MAX_TIME_TO_SEND_TWO_EVENTS"+ (currTime - lastSentTime));
                            }
                        }
                    } else
                        Log.d(tag,"Maybe already was sent yet !");
                }
            } else if (action == "getNewAddresses") {
                // The flag is reset so that progress messages from this pass report 0 until the
                // loop finishes.
                finishedGettingAddress = 0;
                Log.d(tag,"getNewAddresses()");
                if (!getAddressesYet)
                    getAddressesYet = true;

                int count = 0;
                int i = -1;
                Log.d(tag,"1 getNewAddresses size tempList:" + oldList.size());

                // Only events whose country is null are geocoded, one request each. Events that
                // fail keep their null country and are retried on the next pass.
                if (oldList.size() > 0) {
                    for (EventDataStruct event : oldList) {
                        i++;
                        if (event.getCountry() == null) {
                            count++;
                            StreetCityAddr address = getAddrFromLocation(event.getLocation());
                            Log.d(tag,"getNewAddresses:" + count);
                            if (address != null) {
                                event.setStreet(address.getStreet());
                                event.setCity(address.getCity());
                                event.setCountry(address.getCountry());
                                event.setAlerted(true);

                                oldList.set(i, event);
                                // The event is delivered to onProgressUpdate on the main thread,
                                // which forwards it to cbForInstance.
                                publishProgress(event);
                            } else {
                                Log.d(tag,"NO SUCCES FOUND ADDRESS !: " + event.getLocation());
                            }
                        }
                    }
                    finishedGettingAddress = 1;
                    Log.d(tag,"getNewAddresses count:" + count);
                }
            }
            // For getNewAddresses this stays null. onPostExecute only logs the returned value, and
            // its branches read the fields directly.
            return jsonResultString;
        }

        /**
         * Both coordinates are passed through ConvertHelper.round with the given number of decimal
         * places.
         */
        private LatLng getRoundedLocation(LatLng location, int decimalpoint) {
            Log.d(tag,"before newLatLng():" + ConvertHelper.round(location.latitude, decimalpoint));
            LatLng newLatLng = new LatLng(ConvertHelper.round(location.latitude, decimalpoint),
                    ConvertHelper.round(location.longitude, decimalpoint));
            Log.d(tag,"after newLatLng():" + newLatLng);
            return newLatLng;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(tag,"onPostExecute result:" + result);
            if (action == "getEvents") {
                Log.d(tag,"oldList size:" + oldList.size()
                        + ", newList size:" + newList.size());

                // Callbacks hear about a fetch only when newList is non-empty.
                if (newList != null && newList.size() > 0) {

                    // For each callback, message 21 carries the local country. Next, a
                    // NotificationManager gets the country-filtered alert list when all
                    // notification conditions hold. Then OBTAIN_NEW_EVENTS is sent with arg1 set
                    // to 1 if new events arrived, arg2 set to 1 on first load, and obj set to
                    // oldList.
                    for (Handler.Callback callback : callBacks) {
                        // 21: change notification country
                        callback.handleMessage(new Handler().obtainMessage(21, localCountry));

                        // listner for callback - notification - or get into main thread
                        Log.d(tag, "notification cond:" + content.isFullApp()
                                + ", " + MainActivity.notificationsEnabled
                                + ", " + MainActivity.firstLocalized
                                + ", " + MainActivity.firstTimeLoadData);

                        // only if is in full app mode - not start as service
                        if (content.isFullApp() && MainActivity.notificationsEnabled
                                && MainActivity.firstLocalized && !MainActivity.firstTimeLoadData) {
                            // sending via second instance via callback..
                            if (callback instanceof NotificationManager) {
                                Log.d(tag, "Instance is NotificationManager");
                                // getting detailed info formated text for notification..
                                if (newEventsOnlyFull != null && newEventsOnlyFull.size() > 0) {
                                    Log.d(tag, "before local list:" + newEventsOnlyFull.size());
                                    newEventsOnlyFull = getLocalListIfSet(newEventsOnlyFull);
                                    Log.d(tag, "after local list:" + newEventsOnlyFull.size());

                                    callback.handleMessage(new Handler().obtainMessage(OBTAIN_ONLY_NEW_FULL_EVENTS, newEventsOnlyFull));
                                }
                            }
                        } else
                            Log.d(tag, "notification Disable");

                        if (newEventsOnlyList.size() > 0) {
                            Log.d(tag, "OBTAIN_NEW_EVENTS, size:" + newEventsOnlyList.size()
                                    + "oldList size:" + oldList.size()
                                    + ", oldListSorted size:" + getSortedEvents(oldList).size());
                            callback.handleMessage(new Handler().obtainMessage(OBTAIN_NEW_EVENTS, 1
                                    , MainActivity.firstTimeLoadData ? 1 : 0, oldList));
                        } else {
                            callback.handleMessage(new Handler().obtainMessage(OBTAIN_NEW_EVENTS, 0
                                    , MainActivity.firstTimeLoadData ? 1 : 0, oldList));
                            // not allow notify for old events each time getNewEvent is called
                        }
                    }
                }
                changedListsSizes = false;

                // zobudi zoobrazovanie prvych dat (po prvom vytvoreni activity) alebo alebo prve zaznamey
                if (MainActivity.firstTimeLoadData) {
                    // Clearing the first-load flag here lets later fetches raise alerts and pass
                    // the proximity rule. firstTimeBlocked records whether this run was the first
                    // load.
                    MainActivity.firstTimeLoadData = false;
                    firstTimeBlocked = true;
                } else {
                    firstTimeBlocked = false;
                }
                // hide loading dialog...
                content.hideLoadingDataDialog();
                // The loading dialog and progress view are hidden whether or not the fetch
                // succeeded.
                content.setProgressStatus(View.GONE);
            } else if (action == "sendEvent") {
                // The outcomes map as follows: a rate-limited call gives 33, a disallowed call
                // gives 34, a send with a response gives 32 to every callback with oldList, and a
                // send with a null response gives 35. Codes 33, 34 and 35 go only to MainPage
                // callbacks.
                if (!timeLimitSend) {
                    if (allowSend) {
                        if(jsonResultString != null) {

                            for (Handler.Callback callback : callBacks) {
                                // 32: event sent, passing current list
                                callback.handleMessage(new Handler().obtainMessage(32, oldList));
                                // After a successful send, index 0 holds the report that was just
                                // prepended.
                                Log.d(tag,"Succes sentNewEvent:"
                                        + new JsonParser().getJsonEventToSend(oldList.get(0).getLocation()
                                        , type));
                            }
                        } else {
                            for (Handler.Callback callback : callBacks) {
                                // 35: error sending event
                                if (callback instanceof MainPage)
                                    callback.handleMessage(new Handler().obtainMessage(35));
                                Log.d(tag,"Error sentNewEvent");
                            }
                        }
                    } else {
                        // Already sent this alert to server
                        for (Handler.Callback callback : callBacks) {
                            // 34: event already sent
                            if (callback instanceof MainPage)
                                callback.handleMessage(new Handler().obtainMessage(34));
                            Log.d(tag,"Already sentNewEvent");
                        }
                    }
                } else {
                    // min time between sending 2 events is 5 minutes.
                    for (Handler.Callback callback : callBacks) {
                        // 33: over max time to send two events
                        if (callback instanceof MainPage)
                            callback.handleMessage(new Handler().obtainMessage(33));
                        Log.d(tag,"Failed sentNewEvent");
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(EventDataStruct ... item) {
            if (item != null) {
                cbForInstance.handleMessage(new Handler().obtainMessage(OBTAIN_FOUND_ADDRESS
                        , finishedGettingAddress, 0, item[0]));
            }
        }
    }

    /**
     * This returns null when the response is null or empty. A body the parser cannot read yields
     * stringNoFound for street and city and a null country. The method makes a network call, so it
     * must run off the main thread.
     */
    public StreetCityAddr getAddrFromLocation(LatLng position) {
        String requestString = Config.geocodeServer + "?latlng="
                + position.latitude + "," + position.longitude + "&location_type=ROOFTOP&result_type=street"
                + "_address&key=YOUR_GOOGLE_MAPS_API_KEY";
        String jsonResultString = new ServerCall().executeHttpGetRequestJson(requestString);
        StreetCityAddr addr = null;

        if (jsonResultString != null && !jsonResultString.isEmpty()) {
            addr = new JsonParser().getAddressFromJson(jsonResultString);

            if (addr == null)
                addr = new StreetCityAddr(stringNoFound, stringNoFound, null);
        }
        return addr;
    }


}
