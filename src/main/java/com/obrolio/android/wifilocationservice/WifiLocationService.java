/*
 * Turns Wi-Fi scans into events for a BaseService. start registers wifiStateReceiver with the
 * context and requests a scan. Each broadcast the receiver gets is turned into a ScanResultList of
 * AccessPoint entries (SSID, BSSID, level) and passed to fireEvent in a ServiceEvent. With
 * continuous mode on, every handled broadcast requests the next scan, so scans chain until stop
 * unregisters the receiver. The static helpers rebuild a list from stored "ssid;bssid;level" text
 * and score how far apart two lists are by signal level.
 */
package com.obrolio.android.wifilocationservice;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obrolio.android.service.base.BaseService;
import com.obrolio.android.service.events.ServiceEvent;
import com.obrolio.android.service.log.LogWriter;

import java.util.List;

public class WifiLocationService extends BaseService {
	private Context context;
	private WifiManager wifiManager;
	private LogWriter logWriter;
	
	private boolean continuousMode = false;	
	private boolean receiverRegistered = false;
	private WiFiBroadcastReceiver wifiStateReceiver = new WiFiBroadcastReceiver() {

		@Override
		protected void onWifiStateReceived() {
			log(Log.INFO, "WiFiLocationService", "onWiFiStateReceived!");
			try {

				if (wifiManager != null) {
					// Stays null unless the state is exactly WIFI_STATE_ENABLED, so listeners then
					// get a ServiceEvent with a null payload rather than an empty list.
					ScanResultList scanResults = null;
					
					if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						List<ScanResult> wifiScanResultList = wifiManager.getScanResults();
						scanResults = new ScanResultList();
						for (ScanResult scanResult : wifiScanResultList) {
							AccessPoint accessPoint = new AccessPoint();
							accessPoint.bssid = scanResult.BSSID;
							accessPoint.level = scanResult.level;
							accessPoint.ssid = scanResult.SSID;

							log(Log.INFO, "WiFiLocationService", accessPoint.ssid + " = " + accessPoint.bssid + " = " + accessPoint.level);							
							scanResults.add(accessPoint);
						}
					}
					
					ServiceEvent event = new ServiceEvent(scanResults);
					fireEvent(event);
					// The flag is read per broadcast, so setContinuousMode takes effect on the
					// next result; this startScan is what keeps the scan loop going.
					if (continuousMode) {
						log(Log.INFO, "WiFiLocationService", "repeat wifi scanning");
						wifiManager.startScan();
					}
				}
			} catch (Exception ex) {
				// An exception from reading results or from a listener inside fireEvent is only
				// printed, and the startScan above is skipped, so continuous scanning stops until
				// another scan is requested.
				ex.printStackTrace();
			}
		}
	};
	
	public WifiLocationService(Context c, String handleName){
		super(c, handleName);
		
		this.context = c;
		this.logWriter = new LogWriter(c);
		logWriter.init();
		
	    wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);

	    log(Log.INFO, "WiFiLocationService", "service initialized!");
	}
	
	@Override
	public void start() {
		log(Log.INFO, "WiFiLocationService", "service started!");
	    
		// The receiver is registered before startScan so the broadcast for this scan can be
		// received; receiverRegistered lets stop unregister only when this happened.
		context.registerReceiver(wifiStateReceiver, wifiStateReceiver.getIntentFilter());
		receiverRegistered = true;
	    wifiManager.startScan();
	}
	
	@Override
	public void stop() {
		log(Log.INFO, "WiFiLocationService", "service stopped!");
		
		// stop() before start() has no receiver to unregister.
		if (receiverRegistered) {
			context.unregisterReceiver(wifiStateReceiver);
			receiverRegistered = false;
		}
	}
	
	public void setContinuousMode(boolean value) {
		log(Log.INFO, "WiFiLocationService", "ContinuousMode = " + value);
		continuousMode = value;
	}

	public void log(int prio, String tag, String msg) {
		if (logWriter != null) {
			logWriter.write(prio, tag, msg);
		}
	}
	
	// Mean signal level difference over access points with the same BSSID; MAX_VALUE if none match.
	public static int computeDistance(ScanResultList scanResultList1, ScanResultList scanResultList2) {
		// matched is set exactly when pairs is incremented, so the division below never sees zero
		// pairs.
		boolean matched = false;
		int distance = 0;
		int pairs = 0;
		for (AccessPoint ap1 : scanResultList1) {
			for (AccessPoint ap2 : scanResultList2) {
				if (ap1.bssid.equals(ap2.bssid)) {
					matched = true;
					pairs++;
					distance += Math.abs(ap1.level - ap2.level);
				}
			}
		}
		// Each pair with equal BSSIDs adds its level gap, averaged over the pairs, so more shared
		// access points do not make a list look farther. Shared BSSIDs at -50/-62 and -70/-65
		// give (12 + 5) / 2 = 8. A BSSID repeated within one list is counted once per pairing.
		if (matched)
			return distance / pairs;
		else
			return Integer.MAX_VALUE;
	}
	
	// Parses lines of the form "ssid;bssid;level". The last two fields are taken from the end, so
	// an SSID may contain ";".
	public static ScanResultList parseScanResults(String oldValue) {
		ScanResultList result = new ScanResultList();
		String[] elements = oldValue.split("\n");
		// One try covers the whole loop: the first line without two ';' or with a non-integer
		// level ends parsing, and entries already added are returned. An empty string gives one
		// empty line, so the list is empty.
		try {
			for (String element : elements) {
				// For "Home;Net;aa:bb;-60" levelSep is the last ';' and bssidSep the one before
				// it, giving SSID "Home;Net", BSSID "aa:bb" and level -60.
				int levelSep = element.lastIndexOf(';');
				int bssidSep = element.lastIndexOf(';', levelSep - 1);
				String ssid = element.substring(0, bssidSep);
				String bssid = element.substring(bssidSep + 1, levelSep);
				int level = Integer.parseInt(element.substring(levelSep + 1));
				AccessPoint ap = new AccessPoint();
				ap.ssid = ssid;
				ap.bssid = bssid;
				ap.level = level;
				result.add(ap);
			}
		} catch (Exception ex) {
			Log.e("WiFiLocationService", ex.getMessage(), ex);
		}
		return result;
	}
	
	public boolean isWifiEnabled() {
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
}
