/*
 * Turns named GPS action keys into calls on one GpsTrackingService, kept in the shared
 * ServiceRegistry under InputType.GPS, and sends each location result back to the widgets
 * registered as GPS handlers. Every key except STOP first goes through getOrCreateGpsService,
 * which builds the connections map and the service on first use, so any key can come first.
 * Instances of this class hold per-widget state, a pending trigger and an address flag. perform
 * writes that state across all registered handlers, and the callback from createResultCallback
 * reads it when a fix arrives. STOP stops tracking and drops the registry entry, so the next
 * action builds a new service with a new callback.
 */
package com.obrolio.services;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionHandler.InputType;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class GpsActions {

    private static final String LOG_TAG = "com.obrolio.services.o";


    /**
     * Pair of view id and action node, set by TRIGGER. The result callback runs the node only
     * while the activity's current view id equals the key, so a trigger set on one screen doesn't
     * fire on another.
     */
    private AbstractMap.SimpleEntry<Integer,TreeNode> target = null;
    /**
     * When true, the callback hands the widget the address text as TEXT; when false, the
     * coordinates as GPS. SHOWADDRESS copies it from the service's reverse-geocode flag, and it
     * defaults to false.
     */
    private boolean showAddress;


    public AbstractMap.SimpleEntry<Integer, TreeNode> getTarget() {
        return target;
    }

    public void setTarget(AbstractMap.SimpleEntry<Integer, TreeNode> target) {
        this.target = target;
    }

    public boolean getShowAddress() {
        return showAddress;
    }

    public void setShowAddress(boolean showAddress) {
        this.showAddress = showAddress;
    }

    public enum GpsAction {
        START("start"),
        STOP("stop"),
        MOCKLOCATION("mockLocation"),
        GPSPRECISION("gpsPrecision"),
        TRIGGER("triggerActionSet"),
        SHOWADDRESS("showAddress"),
        PROVIDERS("providers"),
        FAILOVER("failover"),
        DISABLEMINDISTANCECHECK("disableMinDistanceCheck");

        private final String value;

        GpsAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match: "showAddress" gives SHOWADDRESS, while "ShowAddress" or
         * null gives null. The caller must check for null because perform switches on the key.
         */
        public static GpsAction fromValue(String value) {
            for (GpsAction item : GpsAction.values()) {
                if (item.getValue().equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * key must not be null, since switching on a null enum throws NullPointerException. value is
     * read only by TRIGGER, SHOWADDRESS, PROVIDERS and FAILOVER.
     */
    public static void perform(final View group, final ActionHandler actionHandler, final HashMap<String, String> actionParameters, GpsAction key, String value) {
        switch (key) {
            case START:
                // isGpsReady is asked of a service that getOrCreateGpsService may have just built.
                // The second call returns that same registered instance, so refreshLocation runs
                // on it.
                if (getOrCreateGpsService(group, actionHandler).isGpsReady()) {
                    Logger.log(LogGroup.SERVICE, LOG_TAG, "GPS service already working, ignoring START parameter.");
                } else {
                    getOrCreateGpsService(group, actionHandler).refreshLocation();
                }
                break;
            case STOP:
                // Skipped only when no service is registered; a registered one is stopped even
                // when not ready. Handlers are cleared only if tracking really ended, but the
                // registry entry is removed either way, so the next action builds a new service.
                if (ServiceRegistry.getInstance().getConnections() == null || ServiceRegistry.getInstance().getConnections().get(InputType.GPS) == null) return;
                getGpsService().stopGpsTracking();
                if (!isGpsRunning()) {
                    ServiceRegistry.getInstance().getGpsHandlers().clear();
                    Logger.log(LogGroup.SERVICE, LOG_TAG, "GPS service stopped and all listeners cleared.");
                }
                ServiceRegistry.getInstance().getConnections().remove(InputType.GPS);
                break;
            case MOCKLOCATION:
                // The value is not read, so even "false" switches mock location on; GPSPRECISION
                // and DISABLEMINDISTANCECHECK below likewise ignore it.
                getOrCreateGpsService(group, actionHandler).setMockLocation(true);
                break;
            case GPSPRECISION:
                getOrCreateGpsService(group, actionHandler).setGpsSource(true);
                break;
            case TRIGGER:
                // value must hold at least "id,actions", or index 1 throws
                // ArrayIndexOutOfBoundsException. Text after a second comma is dropped: "7,onFix"
                // gives node value "7,onFix", while "7,a,b" gives "7,a".
                String targetId = value.split(",")[0];
                String triggerActions = value.split(",")[1];
                TreeNode triggerActionSetAction = new TreeNode();
                triggerActionSetAction.setKey("gn:act_trigger");
                triggerActionSetAction.setValue(targetId + "," + triggerActions);
                // The cast assumes the storage context is a LayoutActivity. The target goes to
                // every registered handler, which the result callback reads.
                getOrCreateGpsService(group, actionHandler);
                for (GpsActions handler : ServiceRegistry.getInstance().getGpsHandlers().values()) {
                    handler.setTarget(new AbstractMap.SimpleEntry<Integer, TreeNode>(((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId(), triggerActionSetAction));
                }
                break;
            // Any value except the exact string "false", including null, turns reverse geocoding
            // on.
            case SHOWADDRESS:
                if (value != null && value.equals("false")) {
                    getOrCreateGpsService(group, actionHandler).setReverseGeocode(false);
                } else {
                    getOrCreateGpsService(group, actionHandler).setReverseGeocode(true);
                }
                // The result callback chooses address or coordinates by the handler's flag.
                for (GpsActions handler : ServiceRegistry.getInstance().getGpsHandlers().values()) {
                    handler.setShowAddress(getGpsService().isReverseGeocode());
                }
                break;
            case PROVIDERS:
                // Comma-separated provider names: "gps,network" gives {"gps", "network"}. A null
                // value throws NullPointerException.
                String[] providers = value.split(",");
                getOrCreateGpsService(group, actionHandler).setProviders(providers);
                break;
            case FAILOVER:
                // Expects "tag,distance,time": "backup,25,5000" sets request tag "backup", minimum
                // distance 25 and minimum time 5000. Missing parts throw
                // ArrayIndexOutOfBoundsException and non-numeric parts throw
                // NumberFormatException, in both cases after the tag has been set.
                String[] parameters = value.split(",");
                getOrCreateGpsService(group, actionHandler).setRequestTag(parameters[0]);
                getOrCreateGpsService(group, actionHandler).setMinDistance(Integer.parseInt(parameters[1]));
                getOrCreateGpsService(group, actionHandler).setMinTime(Long.parseLong(parameters[2]));
                break;
            case DISABLEMINDISTANCECHECK:
                getOrCreateGpsService(group, actionHandler).setSingleFix(true);
                break;
        }
    }

    /**
     * True only when a service is registered and reports isGpsReady, so STOP sees false once
     * tracking has really ended. It logs when the result is false.
     */
    private static boolean isGpsRunning() {
        if (ServiceRegistry.getInstance().getConnections() != null && ServiceRegistry.getInstance().getConnections().get(InputType.GPS) != null && (getGpsService().isGpsReady())) {
            return true;
        } else {
            Logger.log(LogGroup.SERVICE, LOG_TAG, "Service GPS not running");
            return false;
        }
    }

    /**
     * The connections map must exist, or this throws NullPointerException; a missing GPS entry
     * gives null.
     */
    private static GpsTrackingService getGpsService() {
        return (GpsTrackingService) ServiceRegistry.getInstance().getConnections().get(InputType.GPS);
    }

    /**
     * Reuses the registered service when there is one. The result callback therefore keeps the
     * group and actionHandler of the call that built the service, and later calls from other views
     * don't replace them.
     */
    private static GpsTrackingService getOrCreateGpsService(final View group, final ActionHandler actionHandler) {

        if (ServiceRegistry.getInstance().getConnections() == null) {
            Logger.log(LogGroup.SERVICE, LOG_TAG, "Currently no services are running, instancing services.");
            ServiceRegistry.getInstance().setConnections(new HashMap<>());
        }

        if (ServiceRegistry.getInstance().getConnections().get(InputType.GPS) == null) {
            // Mock mode comes from the "PREF_KEY_GPS_MOCK" preference, default false. The provider
            // list starts as {"gps"} until PROVIDERS replaces it.
            GpsTrackingService gpsService = new GpsTrackingService(StorageHandler.getInstance().getContext(),
                    false,
                    createResultCallback(group, actionHandler),
                    true,
                    Preferences.getBoolean("PREF_KEY_GPS_MOCK", false),
                    new String[]{"gps"},
                    null,
                    null,
                    null,
                    false);
            ServiceRegistry.getInstance().getConnections().put(InputType.GPS, gpsService);
            if (group instanceof GnEditText) {
                ((GnEditText) group).setGpsServiceLauncher(gpsService);
            }
        }
        return getGpsService();
    }

    /**
     * The service calls this listener with each result bundle, and the listener fans the result
     * out to every GPS handler registered at that moment.
     */
    private static ProcessFinishListener createResultCallback(final View group, final ActionHandler actionHandler) {

        return new ProcessFinishListener() {
            @Override
            public void processFinish(Bundle result) {
                for (Map.Entry<GnWidgetDataChanges, GpsActions> handler : ServiceRegistry.getInstance().getGpsHandlers().entrySet()) {

                    GpsActions gpsAction = handler.getValue();
                    GnValue gnValue = new GnValue();
                    if (gpsAction.getShowAddress()) {
                        gnValue.setDatatype(DataType.TEXT);
                        gnValue.setValue(new DtText(result.getString("ASYNC_ADDRESS")));
                    } else {
                        gnValue.setDatatype(DataType.GPS);
                        DtGps gps = new DtGps();

                        // Without both coordinates (null or empty, as in a mock address result)
                        // the value stays unset, but it still carries the GPS datatype and is
                        // passed to the widget.
                        if (!TextUtils.isEmpty(result.getString("ASYNC_LATITUDE")) && !TextUtils.isEmpty(result.getString("ASYNC_LONGITUDE"))) {
                            // Double.valueOf throws NumberFormatException on non-numeric text:
                            // "52.37" parses, but "n/a" does not.
                            gps.setLatitude(Double.valueOf(result.getString("ASYNC_LATITUDE")));
                            gps.setLongitude(Double.valueOf(result.getString("ASYNC_LONGITUDE")));
                            gnValue.setValue(gps);
                        }
                    }

                    // setData runs before the trigger check, so the widget already holds the new
                    // value when a triggered action runs. The cast assumes the context is a
                    // LayoutActivity.
                    handler.getKey().setData(gnValue);
                    if (gpsAction.getTarget() != null && gpsAction.getTarget().getKey() == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId()) {
                        actionHandler.triggerAction(gpsAction.getTarget().getValue(), group);
                    }
                }
            }
        };
    }
}
