/*
 * Plain holder with public mutable fields for one access point in ScanResultList.
 */
package com.obrolio.android.wifilocationservice;

public class AccessPoint {
    public String ssid;
    public String bssid;
    public int level;
}
