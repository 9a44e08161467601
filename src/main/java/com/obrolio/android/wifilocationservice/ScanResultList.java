package com.obrolio.android.wifilocationservice;

import java.util.ArrayList;

/**
 * The access points of one Wi-Fi scan.
 */
public class ScanResultList extends ArrayList<AccessPoint> {
}
