/*
 * Counts started activities from the application's lifecycle callbacks to tell the foreground from
 * the background, and notifies listeners on each change. onActivityStarted and onActivityStopped
 * move the count. A rise from 0 to 1 reports the foreground only after the first start ever, and a
 * fall to 0 reports the background. The static instance set by init backs isForeground and
 * isBackground.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows the app's activities: the app is in the foreground while one of them is started and in
 * the background once the last one stops. Before the first activity starts it is in neither state.
 * Listeners hear of each change from one state to the other.
 */
class Foreground implements Application.ActivityLifecycleCallbacks {

    interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance = null;
    /**
     * A copy-on-write set, so a listener may add or remove listeners while it is being notified;
     * adding one twice has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private int startedActivities = 0;
    private boolean everStarted = false;

    /**
     * Each call replaces the instance, which then follows the given application's activities.
     */
    static Foreground init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    static Foreground get() {
        return instance;
    }

    static boolean isForeground() {
        return instance != null && instance.startedActivities > 0;
    }

    static boolean isBackground() {
        return instance != null && instance.everStarted && instance.startedActivities == 0;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the count from before this start. When activity A opens B,
        // Android starts B before stopping A, so the count goes 1, 2, 1 and no change is reported.
        if (startedActivities++ == 0 && everStarted) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
        // Set after the check, so the app's very first start is not reported as a move to the
        // foreground.
        everStarted = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
