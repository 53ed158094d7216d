/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (old API; the push server can't be had):
 * a received push message carrying its data map.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data != null ? data : Collections.<String, String>emptyMap()));
    }

    public Map<String, String> getData() {
        return data;
    }
}
