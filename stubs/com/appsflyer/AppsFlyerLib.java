// Stand-in for the AppsFlyer SDK entry point: keeps what it is told and sends nothing anywhere.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    /** Made once per process; survives resetForTest. */
    private static final String UID = System.currentTimeMillis() + "-" + UUID.randomUUID();

    private static volatile AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String appInviteOneLink;
    private boolean started;
    private boolean waitingForCustomerUserId;
    private final List<Event> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Test hook: forgets everything it was told (the UID stays). */
    public static void resetForTest() {
        instance = new AppsFlyerLib();
        AppsFlyerProperties.getInstance().clear();
    }

    /**
     * Test hook: the listener given to init, so a test's own call can hand it conversion or
     * attribution data; the stand-in never calls it by itself.
     */
    public static AppsFlyerConversionListener conversionListenerForTest() {
        return instance.conversionListener;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    // Nothing is sent, so the host, OAID collection and currency code have no effect here.
    public void setHost(String hostPrefix, String hostName) {
    }

    public void setCollectOaid(boolean collectOaid) {
    }

    public void setCurrencyCode(String currencyCode) {
    }

    public void setAppInviteOneLink(String oneLinkId) {
        appInviteOneLink = oneLinkId;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set("AppUserId", id);
    }

    /**
     * Only recorded: start() here ignores it, while the SDK holds back its launch until a customer
     * user id arrives.
     */
    public void waitForCustomerUserId(boolean wait) {
        waitingForCustomerUserId = wait;
    }

    /**
     * Only stores the id and clears the flag; the SDK would also send the session it held back.
     */
    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        waitingForCustomerUserId = false;
    }

    /**
     * The same value for this process only; the SDK keeps its id across launches of the app.
     */
    public String getAppsFlyerUID(Context context) {
        return UID;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(new Event(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    public String getDevKey() {
        return devKey;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isWaitingForCustomerUserId() {
        return waitingForCustomerUserId;
    }

    public List<Event> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }
}
