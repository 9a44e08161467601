package com.obrolio.storage.couch.requests.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests built during the session, by key; emptied when the app exits.
 */
public class RequestCache {

    public static Map<String, Object> entries = new HashMap<>();
}
