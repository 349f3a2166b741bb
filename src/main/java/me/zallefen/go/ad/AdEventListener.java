package me.zallefen.go.ad;

import android.os.Bundle;

/**
 * Receives AdManager's events: source 1 is an ad load result (code 0 loaded, else an error code),
 * 2 the ad screen closed, 3 a feedback result (-1 failed, 0 success). May be called on any thread.
 */
public interface AdEventListener {
    /**
     * True stops the event from reaching the listeners added after this one.
     */
    boolean isEventHandled(int source, int code);

    void onEvent(int source, int code, Bundle args);
}
