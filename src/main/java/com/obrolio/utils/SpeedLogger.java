/*
 * Accumulates timing totals under string identifiers in three independent static tables: main, alt
 * and extra. Each record call adds one to the identifier's call count and adds its time to a
 * running sum. Each log call writes one "key : calls : time" line per identifier to the SPEED log
 * group, and each clear empties one table. The tables are plain static HashMaps shared by all
 * callers.
 */
package com.obrolio.utils;

import com.obrolio.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class SpeedLogger {
    private static final String TAG = "com.obrolio.utils.i";

    /**
     * Each identifier maps to an inner map holding "calls" as Integer and "time" as Double; the
     * log methods cast to those types.
     */
    static HashMap<String, HashMap<String, Object>> mainTimings =
            new HashMap<String, HashMap<String, Object>>();

    /**
     * A new identifier gets an empty inner map first; missing values count as zero. Example:
     * recording 2.5 and then 1.0 leaves calls 2 and time 3.5.
     */
    public static void recordTiming(String identifier, double time) {
        int calls = 1;
        if(mainTimings.containsKey(identifier)) {
            if(mainTimings.get(identifier).get("calls") != null) {
                calls += (Integer)mainTimings.get(identifier).get("calls");
            }
            if(mainTimings.get(identifier).get("time") != null) {
                time += (Double)mainTimings.get(identifier).get("time");
            }
        } else {
            mainTimings.put(identifier, new HashMap<String, Object>());
        }
        mainTimings.get(identifier).put("calls", calls);
        mainTimings.get(identifier).put("time", time);
    }

    public static void clearTimings() {
        mainTimings.clear();
    }

    public static void logTimings() {
        String logTime = "";
        // HashMap.clone copies only the outer map, so the loop walks a snapshot of the identifiers
        // while the inner maps stay shared.
        final HashMap<String,HashMap<String, Object>> clone =
                (HashMap<String, HashMap<String, Object>>) mainTimings.clone();

        for(Map.Entry<String, HashMap<String, Object>> entry : clone.entrySet()) {
            String key = entry.getKey();
            HashMap<String, Object> value = entry.getValue();

            logTime += (key + " : " + ((Integer)value.get("calls")).intValue() + " : " +
                    ((Double)value.get("time")).doubleValue() + "\n");
        }

        // An empty table logs an empty string.
        Logger.log(Logger.LogGroup.SPEED, TAG, logTime);
    }

    static HashMap<String, HashMap<String, Object>> altTimings =
            new HashMap<String, HashMap<String, Object>>();

    /**
     * Same accumulation as recordTiming, kept in altTimings so its totals never mix with the main
     * ones.
     */
    public static void recordAltTiming(String identifier, double time) {
        int calls = 1;
        if(altTimings.containsKey(identifier)) {
            if(altTimings.get(identifier).get("calls") != null) {
                calls += (Integer)altTimings.get(identifier).get("calls");
            }
            if(altTimings.get(identifier).get("time") != null) {
                time += (Double)altTimings.get(identifier).get("time");
            }
        } else {
            altTimings.put(identifier, new HashMap<String, Object>());
        }
        altTimings.get(identifier).put("calls", calls);
        altTimings.get(identifier).put("time", time);
    }

    /**
     * Resets only the alt table.
     */
    public static void clearAltTimings() {
        altTimings.clear();
    }

    /**
     * Unlike logTimings, this iterates altTimings itself rather than a copy.
     */
    public static void logAltTimings() {
        String logTime = "";

        for(Map.Entry<String, HashMap<String, Object>> entry : altTimings.entrySet()) {
            String key = entry.getKey();
            HashMap<String, Object> value = entry.getValue();

            logTime += (key + " : " + ((Integer)value.get("calls")).intValue() + " : " +
                    ((Double)value.get("time")).doubleValue() + "\n");
        }

        Logger.log(Logger.LogGroup.SPEED, TAG, logTime);
    }

    static HashMap<String, HashMap<String, Object>> extraTimings =
            new HashMap<String, HashMap<String, Object>>();

    /**
     * Same accumulation into extraTimings, independent of the other two tables.
     */
    public static void recordExtraTiming(String identifier, double time) {
        int calls = 1;
        if(extraTimings.containsKey(identifier)) {
            if(extraTimings.get(identifier).get("calls") != null) {
                calls += (Integer)extraTimings.get(identifier).get("calls");
            }
            if(extraTimings.get(identifier).get("time") != null) {
                time += (Double)extraTimings.get(identifier).get("time");
            }
        } else {
            extraTimings.put(identifier, new HashMap<String, Object>());
        }
        extraTimings.get(identifier).put("calls", calls);
        extraTimings.get(identifier).put("time", time);
    }

    public static void clearExtraTimings() {
        extraTimings.clear();
    }

    /**
     * Iterates extraTimings directly and writes one line per identifier.
     */
    public static void logExtraTimings() {
        String logTime = "";

        for(Map.Entry<String, HashMap<String, Object>> entry : extraTimings.entrySet()) {
            String key = entry.getKey();
            HashMap<String, Object> value = entry.getValue();

            logTime += (key + " : " + ((Integer)value.get("calls")).intValue() + " : " +
                    ((Double)value.get("time")).doubleValue() + "\n");
        }

        Logger.log(Logger.LogGroup.SPEED, TAG, logTime);
    }
}
