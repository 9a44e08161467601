/*
 * Runs the QR scanner service, kept in the shared ServiceRegistry under InputType.QR, from named
 * action keys, and delivers each scanned text to the widgets registered as QR handlers. START
 * tears down any earlier service and reruns widget setup for the current page. It then builds a
 * new service and applies the remaining parameters as options before scanning starts. A result
 * comes either from the service through the callback made by createResultCallback or, when an
 * emulator widget is given, from that widget's text field after a short delay. Both paths write a
 * TEXT value to every handler, then run the pending trigger stored on the service if it belongs to
 * the current view.
 */
package com.obrolio.services;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionHandler.InputType;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class QrActions {

    private static final String LOG_TAG = "com.obrolio.services.q";
    /**
     * Per-handler pair of view id and action node, read by the result callback. The START
     * parameters store their trigger as a pending result on the service instead.
     */
    private AbstractMap.SimpleEntry<Integer,TreeNode> target = null;


    public enum QrAction {
        START("start"),
        STOP("stop"),
        AUTOTORCH("autoEnableTorch"),
        TRIGGER("triggerActionSet");

        private final String value;

        QrAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match; unknown strings and null give null.
         */
        public static QrAction fromValue(String value) {
            for (QrAction item : QrAction.values()) {
                if (item.getValue().equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * key must not be null. START and STOP act; AUTOTORCH and TRIGGER are read as parameters of
     * START, and every other key returns without effect.
     */
    public static void perform(final View group, final ActionHandler actionHandler, final Map<String, String> actionParameters, final QrAction key, final GnQrEmulator gnQrEmulator) {
        switch (key) {
            case START:
                // Tears down any existing service and clears all QR handlers, so the check below
                // always sees a newly built instance; the current page's act_setOnQr widgets
                // register again.
                stopQrService();
                ActionHandler.setupQrWidgets(ActionHandler.currentPage());

                if (getOrCreateQrService(group, actionHandler).isRunning()) {
                    Logger.log(LogGroup.SERVICE, LOG_TAG, "QR service already working, ignoring START parameter.");
                    break;
                }

                ((LayoutActivity) StorageHandler.getInstance().getContext()).setQrListener(getOrCreateQrService(group, actionHandler));

                // Every parameter key must name a QrAction. One unknown key stops the service and
                // returns before scanning, even if earlier parameters were already applied. Keys
                // such as "start" match but have no case here, so they are skipped.
                for (Map.Entry<String, String> actionParameter : actionParameters.entrySet()) {
                    QrAction qrKey = QrAction.fromValue(actionParameter.getKey());
                    if (qrKey == null) {
                        Logger.log(LogGroup.ACTION, LOG_TAG, "Parameter not found");
                        stopQrService();
                        return;
                    }
                    switch (qrKey) {
                        case TRIGGER:
                            // The value must contain a comma, or index 1 throws
                            // ArrayIndexOutOfBoundsException. "4,onScan" stores node value
                            // "4,onScan" under the current view id, while "4,a,b" keeps only
                            // "4,a".
                            String targetId = actionParameter.getValue().split(",")[0];
                            String triggerActions = actionParameter.getValue().split(",")[1];
                            TreeNode triggerActionSetAction = new TreeNode();
                            triggerActionSetAction.setKey("gn:act_trigger");
                            triggerActionSetAction.setValue(targetId + "," + triggerActions);
                            getOrCreateQrService(group, actionHandler).setPendingResult(new AbstractMap.SimpleEntry<Integer, TreeNode>(((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId(), triggerActionSetAction));
                            break;
                        case AUTOTORCH:
                            // Only the exact text "true" turns the torch option on; any other
                            // value leaves the service's setting as it was. A null value throws
                            // NullPointerException.
                            if (actionParameter.getValue().equals("true")) {
                                getOrCreateQrService(group, actionHandler).setAutoEnableTorch(true);
                            }
                            break;
                    }
                }

                if (gnQrEmulator != null) {
                    // emulated scan: hand the typed text to all listeners after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            for (Map.Entry<GnWidgetDataChanges, QrActions> handler : ServiceRegistry.getInstance().getQrHandlers().entrySet()) {
                                GnValue gnValue = new GnValue();
                                gnValue.setDatatype(DataType.TEXT);
                                // The text is read and trimmed for each handler before the field
                                // is cleared, so every handler gets the same text: "  ABC "
                                // becomes "ABC".
                                gnValue.setValue(new DtText(gnQrEmulator.getEditText().getText().toString().trim()));
                                handler.getKey().setData(gnValue);
                            }

                            gnQrEmulator.getEditText().setText("");

                            // The pending trigger runs once, after all handlers hold the value,
                            // and only on the view that set it.
                            if (getOrCreateQrService(group, actionHandler).getPendingResult() != null && getOrCreateQrService(group, actionHandler).getPendingResult().getKey() == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId()) {
                                actionHandler.triggerAction(getOrCreateQrService(group, actionHandler).getPendingResult().getValue(), group);
                            }
                        }
                    }, 100);

                } else {
                    // Without an emulator, results arrive later through the callback passed in
                    // when the service was built.
                    getOrCreateQrService(group, actionHandler).startScanning();
                }
                break;
            case STOP:
                stopQrService();
                break;
            // AUTOTORCH and TRIGGER land here when sent as keys of their own.
            default:
                return;
        }
    }

    public AbstractMap.SimpleEntry<Integer, TreeNode> getTarget() {
        return target;
    }

    public void setTarget(AbstractMap.SimpleEntry<Integer, TreeNode> target) {
        this.target = target;
    }

    /**
     * The connections map must exist, or this throws NullPointerException; a missing QR entry
     * gives null.
     */
    private static QrCodeService getQrService() {
        return (QrCodeService) ServiceRegistry.getInstance().getConnections().get(InputType.QR);
    }

    /**
     * The callback captures the group and actionHandler of the call that builds the service. START
     * always rebuilds the service, so these come from the latest START.
     */
    private static QrCodeService getOrCreateQrService(final View group, final ActionHandler actionHandler) {

        if (ServiceRegistry.getInstance().getConnections() == null) {
            Logger.log(LogGroup.SERVICE, LOG_TAG, "Currently no services are running, instancing services.");
            ServiceRegistry.getInstance().setConnections(new HashMap<>());
        }

        if (ServiceRegistry.getInstance().getConnections().get(InputType.QR) == null) {
            QrCodeService qrService = new QrCodeService(StorageHandler.getInstance().getContext(), "qrcode", 1, createResultCallback(group,
                    actionHandler));
            ServiceRegistry.getInstance().getConnections().put(InputType.QR, qrService);
        }
        return getQrService();
    }

    /**
     * No-op when nothing is registered. Handlers are cleared along with the service, so listeners
     * must register again after the next START, which registers the current page's act_setOnQr
     * widgets again itself.
     */
    private static void stopQrService() {
        if (ServiceRegistry.getInstance().getConnections() == null || ServiceRegistry.getInstance().getConnections().get(InputType.QR) == null)
            return;

        ((QrCodeService) ServiceRegistry.getInstance().getConnections().get(InputType.QR)).stopScanning();
        ServiceRegistry.getInstance().getQrHandlers().clear();
        ServiceRegistry.getInstance().getConnections().remove(InputType.QR);
        Logger.log(LogGroup.SERVICE, LOG_TAG, "QR service stopped and all listeners cleared.");
    }


    private static ProcessFinishListener createResultCallback(final View group, final ActionHandler actionHandler) {

        return new ProcessFinishListener() {
            @Override
            public void processFinish(Bundle result) {
                // Each handler gets its own TEXT value holding the "QR" string from the bundle,
                // and its own target runs only if that target belongs to the current view.
                for (Map.Entry<GnWidgetDataChanges, QrActions> handler : ServiceRegistry.getInstance().getQrHandlers().entrySet()) {

                    QrActions qrAction = handler.getValue();
                    GnValue gnValue = new GnValue();
                    gnValue.setDatatype(DataType.TEXT);
                    gnValue.setValue(new DtText(result.getString("QR")));
                    handler.getKey().setData(gnValue);

                    if (qrAction.getTarget() != null && qrAction.getTarget().getKey() == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId()) {
                        actionHandler.triggerAction(qrAction.getTarget().getValue(), group);
                    }
                }

                // The trigger set by the START parameters runs once per scan, as in the emulated
                // scan, on the view that set it.
                if (ServiceRegistry.getInstance().getConnections() != null && getQrService() != null
                        && getQrService().getPendingResult() != null && getQrService().getPendingResult().getKey() == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId()) {
                    actionHandler.triggerAction(getQrService().getPendingResult().getValue(), group);
                }
            }
        };
    }
}
