// Stand-in for the Umeng analytics SDK's MobclickAgent: records calls, events and errors, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    public enum EScenarioType {
        E_UM_NORMAL
    }

    /** One recorded onEvent call: the event id and a copy of its fields, in order. */
    public static final class Event {
        public final String id;
        public final Map<String, String> fields;

        Event(String id, Map<String, String> fields) {
            this.id = id;
            this.fields = fields == null
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        }

        @Override
        public String toString() {
            return id + " " + fields;
        }
    }

    /** One line per call, e.g. "setScenarioType E_UM_NORMAL", "onEvent ID", "reportError X". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Throwable> ERRORS = Collections.synchronizedList(new ArrayList<>());

    public static void setScenarioType(Context context, EScenarioType type) {
        CALLS.add("setScenarioType " + type);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> fields) {
        EVENTS.add(new Event(eventId, fields));
        CALLS.add("onEvent " + eventId);
    }

    public static void reportError(Context context, Throwable error) {
        ERRORS.add(error);
        CALLS.add("reportError " + (error == null ? "null" : error.getClass().getName()));
    }

    /** Empties CALLS, EVENTS and ERRORS. */
    public static void clear() {
        CALLS.clear();
        EVENTS.clear();
        ERRORS.clear();
    }
}
