/*
 * Keeps one shared instance whose sendEvent does nothing, so callers may send events freely and
 * nothing is recorded or sent.
 */
package com.galdador.cloudbaselib.component.ga;

/**
 * Stand-in for the analytics service (Google Analytics in the media apps), which this build does
 * not have: a plain no-op. Events are accepted and dropped, so the callers run as they would with
 * analytics switched off.
 */
public class AnalyticsUtil {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AnalyticsUtil sInstance = new AnalyticsUtil();

    private AnalyticsUtil() {
    }

    public static AnalyticsUtil getInstance() {
        return sInstance;
    }

    /** Drops the event (category, action, value; dispatchNow asks for an immediate send). */
    public void sendEvent(String category, String action, long value, boolean dispatchNow) {
    }
}
