/*
 * Base for analytics events. A subclass calls init to start a fresh parameter map tagged with the
 * function name, adds integers with put, and report() hands the map to AdManager.
 */
package me.zallefen.go.event;

import java.util.HashMap;
import java.util.Map;

import me.zallefen.go.ad.AdManager;

public class BaseEvent {
    protected String funcName;
    protected Map<String, Object> params;

    protected void init(String func) {
        this.funcName = func;
        this.params = new HashMap<>();
        this.params.put("func", this.funcName);
    }

    protected void put(String key, int value) {
        this.params.put(key, value);
    }

    public void report() {
        AdManager.getInstance().report(this.params);
    }
}
