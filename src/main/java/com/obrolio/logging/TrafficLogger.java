/*
 * Logs this app's network usage under the TRAFFIC group: the UID's received and transmitted byte
 * counters from TrafficStats, once in readable units and once as whole KB with their sum, then the
 * caller's message.
 */
package com.obrolio.logging;

import android.net.TrafficStats;

import org.apache.commons.io.FileUtils;

public class TrafficLogger {
    private static final String tag = "com.obrolio.c.e";

    public static void logTraffic(String message) {
        int packageUid = android.os.Process.myUid();
        long receivedTrafficSinceInstall = TrafficStats.getUidRxBytes(packageUid);
        long transmittedTrafficSinceInstall = TrafficStats.getUidTxBytes(packageUid);

        // Integer division truncates, so 1,500 bytes shows as 1 KB.
        Logger.log(Logger.LogGroup.TRAFFIC, tag,
                "Traffic received: " + FileUtils.byteCountToDisplaySize(receivedTrafficSinceInstall) + " ,traffic transmitted: " + FileUtils.byteCountToDisplaySize(transmittedTrafficSinceInstall) + " , since install. With precision: " +
                        "Traffic received(KB): " + receivedTrafficSinceInstall / 1024 + " ,traffic transmitted(KB): " + transmittedTrafficSinceInstall / 1024 +
                        " , TOTAL = " + (receivedTrafficSinceInstall + transmittedTrafficSinceInstall) / 1024 + " ," + message);
    }
}
