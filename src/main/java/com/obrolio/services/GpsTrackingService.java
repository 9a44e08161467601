/*
 * Obtains a location, either from GpsManager or from a mock source, and reports it to a
 * ProcessFinishListener as a Bundle. The constructor creates the GpsManager and registers this
 * object either as its update listener or as its request listener; setGpsSource switches between
 * the two. refreshLocation builds a mock Location from the LayoutActivity's connectionService, or
 * configures and starts the GpsManager. Each fix arriving through either listener method goes to
 * handleLocation, which formats the coordinates to eight decimals. It then delivers the
 * coordinates directly, delivers a mock address, or starts an HTTP reverse-geocoding request whose
 * result can come back through deliverAddress. Result keys are ASYNC_LATITUDE, ASYNC_LONGITUDE,
 * ASYNC_ADDRESS and ASYNC_ADDRESS_ERROR.
 */
package com.obrolio.services;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.android.gps.manager.GpsManager;
import com.obrolio.android.gps.manager.listeners.LocationRequestListener;
import com.obrolio.android.gps.manager.listeners.LocationUpdateListener;
import com.obrolio.android.service.base.BaseService;
import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.services.http.HttpGetTask;
import com.obrolio.utils.Preferences;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Random;

/**
 * GPS tracking service.
 */
public class GpsTrackingService extends BaseService implements LocationRequestListener, LocationUpdateListener {

    private static final String TAG = "com.obrolio.services.h";

    private int sequenceNumber = 0;
    private int errorCount = 0;
    private int fixCount = 0;
    private int nmeaCount = 0;

    /**
     * Coordinates of the latest fix as US-formatted strings; they stay "0.0" until the first fix
     * is handled.
     */
    private String latitudeText = "0.0";
    private String longitudeText = "0.0";
    private String accuracyText = "";
    private String pdop = "";
    private String hdop = "";

    /**
     * Receives every result Bundle and is called without a null check, so it must be set before
     * any location is handled.
     */
    public ProcessFinishListener resultCallback = null;
    private boolean reverseGeocode;
    boolean mockLocation = false;
    private Context context;
    /**
     * An index/TreeNode pair kept for callers; this class only stores and returns it.
     */
    private AbstractMap.SimpleEntry<Integer, TreeNode> lastEntry = null;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the service must be
     * created on a thread that has one, such as the main thread.
     */
    Handler handler = new Handler();

    boolean gpsListenerMode = true;

    private Integer minDistance;

    private Long minTime;

    boolean requestSingleFix = false;

    private String requestTag;

    /**
     * Default provider list; the constructor always replaces it with its argument.
     */
    String[] providers = new String[] { LocationManager.GPS_PROVIDER };

    /**
     * Reads PDOP and HDOP from GPGSA sentences
     */
    GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            if (nmea.contains("GPGSA")) {
                String[] parts = nmea.split(",");
                // A GPGSA sentence has the mode fields, twelve satellite slots, then PDOP, HDOP
                // and VDOP. For example, "$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39" splits into
                // 18 parts, giving pdop "2.5" and hdop "1.3"; shorter sentences leave both values
                // unchanged.
                if (parts.length > 16) {
                    pdop = parts[15];
                    hdop = parts[16];
                }
            }
        }
    };

    /**
     * GPS manager instance used by this service
     */
    GpsManager gpsManager;


    /**
     * Providers, tag, minimum distance, minimum time and the single-fix flag are only stored here;
     * they reach GpsManager when tracking starts.
     */
    public GpsTrackingService(Context context, boolean reverseGeocode,
                              ProcessFinishListener callback, boolean listenerMode,
                              boolean mockLocation, String[] providers, String requestTag,
                              Integer minDistance, Long minTime, boolean singleFix) {
        super(context, "");

        this.context = context;
        this.reverseGeocode = reverseGeocode;
        this.resultCallback = callback;
        this.gpsListenerMode = listenerMode;
        this.mockLocation = mockLocation;
        this.providers = providers;
        this.requestTag = requestTag;
        this.minDistance = minDistance;
        this.minTime = minTime;
        this.requestSingleFix = singleFix;

        gpsManager = new GpsManager(context);

        if (listenerMode) {
            gpsManager.setUpdateListener((LocationUpdateListener) this);
        } else {
            gpsManager.setRequestListener((LocationRequestListener)this);
        }
    }

    public void setMockLocation(boolean mock) {
        mockLocation = mock;
    }

    /**
     * Set GPS source for this service
     * @param listen TRUE to use location listener mode. FALSE to use location request async mode
     */
    public void setGpsSource(boolean listen) {
        // Afterwards only one of the two listeners is set on GpsManager; the other is cleared so a
        // fix is not handled through both.
        if (listen) {
            // registering self for gps messages (self listener mode)
            gpsManager.setUpdateListener((LocationUpdateListener) this);
            gpsManager.setRequestListener((LocationRequestListener)null);
        } else {
            gpsManager.setUpdateListener((LocationUpdateListener) null);
            gpsManager.setRequestListener((LocationRequestListener)this);
        }

        gpsListenerMode = listen;
    }


    public AbstractMap.SimpleEntry<Integer, TreeNode> getLastEntry() {
        return lastEntry;
    }

    public void setLastEntry(AbstractMap.SimpleEntry<Integer, TreeNode> lastEntry) {
        this.lastEntry = lastEntry;
    }

    /**
     * Sync gets location info
     * Generates call to other modules which supplies location data
     */
    public void refreshLocation() {

        // Mock mode bypasses GpsManager and handles the location at once on the calling thread.
        if (mockLocation) {

            handleLocation(buildMockLocation());

        } else {

            startGpsTracking();
        }
    }

    private Location buildMockLocation() {

        // Returns null when the activity has no connectionService; handleLocation then logs and
        // ignores the fix. The context must be a LayoutActivity.
        if (((LayoutActivity)context).connectionService == null)
            return null;

        Location loc = new Location("mock");
        loc.setLatitude(((LayoutActivity)context).connectionService.getLatitude());
        loc.setLongitude(((LayoutActivity)context).connectionService.getLongitude());
        return loc;
    }


    public boolean isGpsReady() {
        if (gpsManager.isReady()) {

            return true;
        }

        return false;
    }

    public void stopGpsTracking() {
        Logger.log(Logger.LogGroup.SERVICE, TAG, "STOPPING GPS TRACKING");
        if (gpsManager != null) {
            gpsManager.stop();
        }
    }

    private void startGpsTracking() {

        // Settings are pushed on every start, so setter calls made since the last start apply to
        // the next refreshLocation.
        gpsManager.setProviders(providers);
        gpsManager.setRequestParameters(requestTag, minDistance, minTime);
        gpsManager.setSingleFix(requestSingleFix);

        // Start requesting gps fixes
        this.gpsManager.start();

    }

    private void handleLocation(Location location) {

        if (location == null) {
            Logger.log(Logger.LogGroup.SERVICE, TAG, "readLocation(): location is NULL!");
            return;
        }

        // Locale.US fixes a dot as decimal separator, which keeps the coordinates usable in the
        // URL query. With exactly eight fraction digits, 52.49738 becomes "52.49738000".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(8);
        nf.setMinimumFractionDigits(8);

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        latitudeText = nf.format(lat);
        longitudeText = nf.format(lon);
        accuracyText += location.getAccuracy();

        Logger.log(Logger.LogGroup.SERVICE, TAG, "GPS provider: LAT=" + latitudeText + ", LON=" + longitudeText);


        if (this.reverseGeocode) { // get address from location

            // In mock mode the address is read from connectionService 100 ms later on the main
            // thread, and the latitude and longitude are sent as empty strings.
            if (mockLocation) {
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deliverAddress("", "", ((LayoutActivity)context).connectionService.getAddress()
                        );
                    }
                }, 100);

            } else {

                // check connection
                if (!isNetworkAvailable()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ASYNC_ADDRESS_ERROR", true);
                    resultCallback.processFinish(bundle);
                } else {
                    String url = buildNominatimUrl(latitudeText, longitudeText);
                    HttpGetTask asyncTask = new HttpGetTask(context, url, 0, this, latitudeText, longitudeText);
                    // The request is started and this method returns without delivering anything
                    // itself on this branch.
                    asyncTask.start();
                }
            }

        } else { // deliver coordinates only
            deliverCoordinates(latitudeText, longitudeText);
        }
    }

    private String buildNominatimUrl(String latitude, String longitude) {

        // For lat "52.49738000" and lon "13.35033000" the path is
        // reverse?format=json&lat=52.49738000&lon=13.35033000&zoom=18&addressdetails=1, resolved
        // against the geo server base.
        String url = ServerEndpoints.getGeoUrl("reverse?format=json&lat=" + latitude + "&lon="
                + longitude + "&zoom=18&addressdetails=1");

        return url;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so a request may start before
        // the connection is fully up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    /**
     * Asynchronous callback: Deliver converted address
     */
    public void deliverAddress(final String lat, final String lon, final String address) {

        Bundle resultBundle = new Bundle();
        resultBundle.putString("ASYNC_ADDRESS", address);
        resultBundle.putString("ASYNC_LATITUDE", lat);
        resultBundle.putString("ASYNC_LONGITUDE", lon);

        resultCallback.processFinish(resultBundle);
    }


    /**
     * Asynchronous callback: Deliver coordinates
     */
    public void deliverCoordinates(final String lat, final String lon) {

        final Bundle resultBundle = new Bundle();

        // In mock mode the passed coordinates are ignored. After 50 ms on the main thread, a new
        // random mock location is applied. The bundle carries that location's coordinates, or none
        // if the activity has no connectionService.
        if (mockLocation) {

            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    applyMockLocation((LayoutActivity)context);
                    if (buildMockLocation() != null) {
                        resultBundle.putString("ASYNC_LATITUDE", String.valueOf(buildMockLocation().getLatitude()));
                        resultBundle.putString("ASYNC_LONGITUDE", String.valueOf(buildMockLocation().getLongitude()));
                    }

                    resultCallback.processFinish(resultBundle);
                }
            }, 50);

        } else {

            resultBundle.putString("ASYNC_LATITUDE", lat);
            resultBundle.putString("ASYNC_LONGITUDE", lon);
            resultCallback.processFinish(resultBundle);
        }
    }

    public void setReverseGeocode(boolean state) {
        this.reverseGeocode = state;
    }

    public boolean isReverseGeocode() {
        return this.reverseGeocode;
    }


    /**
     * Listener method implementation
     * By this listener other classes can notify whether if location got response
     */
    @Override
    public void onLocationUpdate(Location loc) {

        handleLocation(loc);
    }


    @Override
    public void onTrackingStopped() {

    }

    /**
     * Listener method implementation
     * By this listener other classes can notify whether if location got response
     */
    @Override
    public void onLocationResult(Location loc) {

        handleLocation(loc);
    }

    @Override
    public void onTrackingStarted() {

    }

    /**
     * Applies a random mock location to the activity's connection service object
     */
    public static void applyMockLocation(LayoutActivity context) {

        // Unless the PREF_KEY_GPS_MOCK preference is true, nothing changes and only a log line is
        // written.
        if (Preferences.getBoolean("PREF_KEY_GPS_MOCK", false)) {
            Random rand = new Random();
            // nextInt(10) + 1 ranges over 1 to 10, so exactly one of the ten cases below runs.
            int nextRandom = rand.nextInt(10) + 1;

            MockLocation activeSimulation = new MockLocation();

            switch (nextRandom) {
                case 1: {

                    // Several candidate addresses share one string, separated by "|||".
                    activeSimulation.setAddress("Nollendorfstraße, 23, 10777,Schöneberg, Helio Energieanlagen, Tempelhof-Schöneberg, Berlin, Deutschland|||Nollendorfstraße, 23, 10777,Schöneberg, Rent-A-Trainer-Berlin Gym, Tempelhof-Schöneberg, Berlin, Deutschland|||Nollendorfstraße, 23, 10777,Schöneberg, Ventriga GmbH, Tempelhof-Schöneberg, Berlin, Deutschland|||Nollendorfstraße, 23, 10777,Schöneberg, Tempelhof-Schöneberg, Berlin, Deutschland");
                    activeSimulation.setLatitude(52.497380);
                    activeSimulation.setLongitude(13.350330);

                    break;
                }

                case 2: {

                    activeSimulation.setAddress("Frankfurter Straße, 200, 51147,Köln,Wahn, Eiscafé Forum, Porz, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland|||Frankfurter Straße, 200, 51147,Köln,Wahn, Day & Night Fashion, Porz, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland|||Frankfurter Straße, 200, 51147,Köln,Wahn, Groove Bar & Lounge, Porz, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland|||Frankfurter Straße, 200, 51065,Köln,Buchheim, TÜV, Mülheim, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland");
                    activeSimulation.setLatitude(50.857930);
                    activeSimulation.setLongitude(7.085970);

                    break;
                }

                case 3: {

                    activeSimulation.setAddress("Leystraße, 87-93, 1200,KG Brigittenau, Brigittenau, Wien, Österreich|||Leystraße, 87-93, 1200,KG Brigittenau, Fuhrhof MA48, Brigittenau, Wien, Österreich");
                    activeSimulation.setLatitude(48.235550);
                    activeSimulation.setLongitude(16.386550);

                    break;
                }

                case 4: {

                    activeSimulation.setAddress("Schillerstraße, 2, 15366,Neuenhagen, Märkisch-Oderland, Brandenburg, Deutschland|||Schillerstraße, 2, 15345,Rehfelde-Siedlung,Rehfelde, Rehfelde-Siedlung, Märkische Schweiz, Märkisch-Oderland, Brandenburg, Deutschland|||Schillerstraße, 2, 15370,Fredersdorf-Nord,Fredersdorf-Vogelsdorf, Fredersdorf-Nord, Märkisch-Oderland, Brandenburg, Deutschland|||Schillerstraße, 2, 15344,Strausberg, Märkisch-Oderland, Brandenburg, Deutschland");
                    activeSimulation.setLatitude(52.518350);
                    activeSimulation.setLongitude(13.705610);

                    break;
                }

                case 5: {

                    activeSimulation.setAddress("Eichenbühler Straße, 79, 63927,Miltenberg,Bürgstadt, Franken-Garage, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland|||Eichenbühler Straße, 79, 63927,Miltenberg,Bürgstadt, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland");
                    activeSimulation.setLatitude(49.705960);
                    activeSimulation.setLongitude(9.275970);

                    break;
                }

                case 6: {

                    activeSimulation.setAddress("Calle Jacaranda, 8, 38360,Urbanizacion Los Naranjos,El Sauzal, Urbanizacion Los Naranjos, Santa Cruz de Tenerife, Canarias, España");
                    activeSimulation.setLatitude(28.467210);
                    activeSimulation.setLongitude(-16.450420);

                    break;
                }

                case 7: {

                    activeSimulation.setAddress("Meckenheimer Straße, 55, 53919,Pfingstmühle,Weilerswist, Pfingstmühle, Metternich, Kreis Euskirchen, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland");
                    activeSimulation.setLatitude(50.734060);
                    activeSimulation.setLongitude(6.891410);

                    break;
                }

                case 8: {

                    activeSimulation.setAddress("東京都庁, ふれあい通り, 新宿区, 東京都, 163-8001, 日本");
                    activeSimulation.setLatitude(35.6894875);
                    activeSimulation.setLongitude(139.6917063);

                    break;
                }

                case 9: {

                    activeSimulation.setAddress("Grand Parade, City Centre, Cape Town, City of Cape Town, Western Cape, 8001, South Africa");
                    activeSimulation.setLatitude(-33.9248685);
                    activeSimulation.setLongitude(18.42405529);

                    break;
                }

                case 10: {

                    activeSimulation.setAddress("Celery Drive, Oakes Field, New Providence, 242, The Bahamas");
                    activeSimulation.setLatitude(25.0479835);
                    activeSimulation.setLongitude(-77.355413);

                    break;
                }
            }

            // Replaces the activity's connectionService, so later mock locations and mock
            // addresses are read from this simulation.
            context.connectionService = activeSimulation;


        } else {
            Logger.log(Logger.LogGroup.SERVICE, GpsTrackingService.TAG,
                    "Please enable mock location checkbox in obrolio launcher preferences.");
        }
    }

    /**
     * These request settings are read only in startGpsTracking, so a change applies from the next
     * non-mock refreshLocation.
     */
    public void setProviders(String[] providers) {
        this.providers = providers;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public void setMinDistance(Integer minDistance) {
        this.minDistance = minDistance;
    }

    public void setMinTime(Long minTime) {
        this.minTime = minTime;
    }

    public void setSingleFix(boolean requestSingleFix) {
        this.requestSingleFix = requestSingleFix;
    }
}
