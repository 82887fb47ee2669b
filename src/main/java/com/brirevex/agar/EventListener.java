package com.brirevex.agar;

import java.util.Map;

/** Implemented by the host app to answer the playback's brirevex.java_event(name, data). */
public interface EventListener {
    /** Returns the answer handed back to the playback; what it throws is reported and gives None. */
    Object onEvent(String name, Map<?, ?> data);
}
