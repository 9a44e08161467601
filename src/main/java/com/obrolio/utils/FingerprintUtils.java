package com.obrolio.utils;

/**
 * Radio fingerprints: the sources a fingerprint scan reads.
 */
public class FingerprintUtils {

    public enum EventType {
        // visible Wi-Fi access points
        WIFI,
        // classic Bluetooth devices
        BT,
        // Bluetooth Low Energy devices
        BLE,
        // mobile network cells
        GSM
    }
}
