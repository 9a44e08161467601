/*
 * Drives one NfcService, kept in the shared ServiceRegistry under InputType.NFC, from named action
 * keys, and passes each tag read to the widgets registered as NFC handlers. START is the only key
 * that builds a service. It sets the localized texts, starts the service, attaches a listener that
 * restarts it on resume and a result listener, then registers it. STOP and the interval, source
 * type, trigger, alert type and sound file keys return early when nothing is registered under NFC,
 * so they take effect only after START. Instances hold per-widget state, a source type and a
 * pending trigger; perform writes it across all handlers, and the result listener reads it for
 * each tag.
 */
package com.obrolio.services;

import android.view.View;

import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionHandler.InputType;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.LocaleUpdater;
import com.obrolio.android.nfcservice.NfcData;
import com.obrolio.android.nfcservice.types.NfcAlertType;
import com.obrolio.android.nfcservice.types.NfcSourceType;
import com.obrolio.android.service.events.ServiceEvent;
import com.obrolio.android.service.events.ServiceEventListener;
import com.obrolio.android.service.events.ServiceResumeListener;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.files.AppFiles;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class NfcActions {

    private static final String LOG_TAG = "com.obrolio.services.p";
    /**
     * Chooses what the listener reports: TAGID, the default, sends the tag id, and any other type
     * sends the embedded data.
     */
    private NfcSourceType sourceType = NfcSourceType.TAGID;
    /**
     * Pair of view id and action node, set by TRIGGER. The listener runs the node only while the
     * activity's current view id equals the key.
     */
    private AbstractMap.SimpleEntry<Integer,TreeNode> target = null;

    public NfcSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(NfcSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public AbstractMap.SimpleEntry<Integer,TreeNode> getTarget() {
        return target;
    }

    public void setTarget(AbstractMap.SimpleEntry<Integer,TreeNode> target) {
        this.target = target;
    }

    public enum NfcAction {
        START("start"),
        STOP("stop"),
        NFCREADINGSINTERVAL("nfcReadingsInterval"),
        TRIGGER("triggerActionSet"),
        SOURCETYPE("sourceType"),
        ALERTTYPE("alertType"),
        REQUIRED("required"),
        SOUNDFILE("soundFile"),
        EMULATORSALLOWED("emulatorsAllowed");
        private final String value;

        NfcAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match; unknown strings and null give null, which perform can't
         * take because it switches on the key.
         */
        public static NfcAction fromValue(String value) {
            for (NfcAction item : NfcAction.values()) {
                if (item.getValue().equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }


    /**
     * key must not be null. actionParameters is read only for the "emulatorsAllowed" key, which
     * skips the NFC support check in START and REQUIRED. EMULATORSALLOWED has no case of its own
     * and does nothing as a key.
     */
    public static void perform(final ActionHandler actionHandler, final View group, final HashMap<String, String> actionParameters, NfcAction key, String value) {
        switch (key) {
            case START:
                // The support check runs only when emulators aren't allowed. Its second argument
                // is the negation of the "PREF_KEY_INPUTS_AUTOMATION" preference, which defaults
                // to false, giving true. When the check returns false, nothing is built or
                // registered.
                if (actionParameters.containsKey(NfcActions.NfcAction.EMULATORSALLOWED.getValue()) ||
                        LocaleUpdater.checkNfcSupport(StorageHandler.getInstance().getContext(),
                                !Preferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false))) {
                    if (ServiceRegistry.getInstance().getConnections() == null) {
                        Logger.log(LogGroup.SERVICE, LOG_TAG, "Currently no services are running, instancing services.");
                        ServiceRegistry.getInstance().setConnections(new HashMap<>());
                    }
                    // Each START builds a fresh service and registers it under NFC, replacing any
                    // earlier entry, which is stopped first.
                    if (isNfcRunning()) {
                        getNfcService().stopService();
                    }
                    // NfcService is a LocaleUpdater, so applyMessages fills in its texts before
                    // startService runs.
                    final NfcService nfcService = new NfcService(StorageHandler.getInstance().getContext());
                    applyMessages(nfcService);
                    nfcService.startService();
                    // restart the service when the activity resumes and it is no longer running
                    nfcService.addResumeListener(new ServiceResumeListener() {
                        @Override
                        public void onServiceOnResume() {
                            // Checking isRunning keeps a resume from starting a service that is
                            // already running.
                            if (!nfcService.isRunning()) {
                                nfcService.startService();
                            }
                        }
                    });
                    nfcService.addEventListener(new ServiceEventListener() {
                        @Override
                        public void onServiceResult(ServiceEvent event) {
                            // A null handler map means no widget can take the result, so the read
                            // is dropped.
                            if (ServiceRegistry.getInstance().getNfcHandlers() == null) {
                                Logger.log(LogGroup.SERVICE, LOG_TAG, "No targets for NFC results. Aborting");
                                return;
                            }
                            // The loop runs over a copy, so handlers that setData or a triggered
                            // action add or remove don't affect this pass.
                            Map<GnWidgetDataChanges, NfcActions> handlers = new LinkedHashMap<>(ServiceRegistry.getInstance().getNfcHandlers());
                            // The event data is cast to NfcData. All handlers see the same read,
                            // and each takes the tag id or the embedded text according to its own
                            // source type.
                            NfcData data = (NfcData) event.getData();
                            for (Map.Entry<GnWidgetDataChanges, NfcActions> handler : handlers.entrySet()) {
                                NfcActions nfcAction = handler.getValue();
                                // Each handler gets its own GnValue.
                                GnValue nfcResult = new GnValue();
                                nfcResult.setDatatype(DataType.TEXT);
                                if (nfcAction.getSourceType() == NfcSourceType.TAGID) {
                                    nfcResult.setValue(new DtText(data.getTagId()));
                                } else {
                                    nfcResult.setValue(new DtText(data.getEmbeddedData()));
                                }
                                handler.getKey().setData(nfcResult);
                                // The target fires only on the view that set it. The context must
                                // be a LayoutActivity, both for this check and for
                                // clearBackPressed.
                                if (nfcAction.getTarget() != null && nfcAction.getTarget().getKey() == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId()) {
                                    ((LayoutActivity) StorageHandler.getInstance().getContext()).clearBackPressed();
                                    actionHandler.triggerAction(nfcAction.getTarget().getValue(), group);
                                }
                            }
                        }
                    });
                    // Registration comes last, after the service has started and both listeners
                    // are attached.
                    ServiceRegistry.getInstance().getConnections().put(InputType.NFC, nfcService);
                }
                break;

            case STOP:
                // isNfcRunning checks only that an entry is registered, so a registered but
                // already stopped service still gets stopService.
                if (!isNfcRunning()) return;

                getNfcService().stopService();

                // Handlers are cleared only if the service is stopped; the NFC entry itself stays
                // registered. No resume notification here: its listener would restart the service.
                if (!getNfcService().isRunning()) {

                    // Requires the handler map to exist, whereas the result listener checks it for
                    // null.
                    ServiceRegistry.getInstance().getNfcHandlers().clear();
                    Logger.log(LogGroup.SERVICE, LOG_TAG, "Nfc service stopped and all listeners cleared.");
                }
                break;
            case NFCREADINGSINTERVAL:
                if (!isNfcRunning()) return;
                // Values that NumberUtils.isNumeric rejects are logged and ignored. An accepted
                // value goes through Integer.valueOf to the service.
                if (!NumberUtils.isNumeric(value)) {
                    Logger.log(LogGroup.SERVICE, LOG_TAG, "Invalid parameter value " + value);
                    return;
                }
                getNfcService().setReadingInterval(Integer.valueOf(value));
                break;
            case SOURCETYPE:
                if (!isNfcRunning()) return;
                // Accepts exactly "embedded" or "tagId" (case-sensitive). This sets the service's
                // source type and that of every registered handler, which the listener reads.
                if (value != null && value.equals("embedded")) {
                    // The service's source type and every handler's source type are set together,
                    // so they agree after this key.
                    getNfcService().setSourceType(NfcSourceType.EMBEDDED);
                    for (NfcActions handler : ServiceRegistry.getInstance().getNfcHandlers().values()) handler.setSourceType(NfcSourceType.EMBEDDED);
                } else if (value != null && value.equals("tagId")) {
                    getNfcService().setSourceType(NfcSourceType.TAGID);
                    for (NfcActions handler : ServiceRegistry.getInstance().getNfcHandlers().values()) handler.setSourceType(NfcSourceType.TAGID);
                } else {
                    Logger.log(LogGroup.SERVICE, LOG_TAG, "Invalid parameter value " + value);
                    return;
                }
                break;
            case TRIGGER:
                if (!isNfcRunning()) return;
                // value must contain a comma, or index 1 throws ArrayIndexOutOfBoundsException.
                // "3,onTag" gives node value "3,onTag", while "3,a,b" keeps only "3,a".
                String targetId = value.split(",")[0];
                String triggerActions = value.split(",")[1];
                TreeNode triggerActionSetAction = new TreeNode();
                triggerActionSetAction.setKey("gn:act_trigger");
                triggerActionSetAction.setValue(targetId + "," + triggerActions);
                // The target goes to every registered handler, which the listener reads.
                for (NfcActions handler : ServiceRegistry.getInstance().getNfcHandlers().values()) {
                    // Every current handler gets the same node under the current view id. Handlers
                    // registered later keep a null target until TRIGGER runs again.
                    handler.setTarget(new AbstractMap.SimpleEntry<Integer, TreeNode>(((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId(), triggerActionSetAction));
                }
                break;
            case ALERTTYPE:
                if (!isNfcRunning()) return;
                if (value != null) {
                    // Case-sensitive; any other value, and null, leaves the alert type unchanged
                    // without a log entry.
                    switch (value) {
                        case "sound":
                            getNfcService().setAlertType(NfcAlertType.SOUND);
                            break;
                        case "vibrate":
                            getNfcService().setAlertType(NfcAlertType.VIBRATE);
                            break;
                        case "none":
                            getNfcService().setAlertType(NfcAlertType.NONE);
                            break;
                    }
                }
                break;
            case SOUNDFILE:
                if (!isNfcRunning()) return;
                // value is resolved as a child of the app directory and passed on as an absolute
                // path, so "beep.mp3" names beep.mp3 inside that directory.
                getNfcService().setSoundFile(AppFiles.INSTANCE.getAppDirectory().resolveChild(value).getAbsolutePath());
                break;
            case REQUIRED:
                // Runs the same support check as START, only for its own effect: its result is not
                // read and no service is built.
                if (!actionParameters.containsKey(NfcActions.NfcAction.EMULATORSALLOWED.getValue())) {
                    LocaleUpdater.checkNfcSupport(StorageHandler.getInstance().getContext(),
                            !Preferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false));
                }
                break;
        }
    }

    /**
     * The connections map must exist, or this throws NullPointerException; a missing NFC entry
     * gives null.
     */
    private static NfcService getNfcService() {
        return (NfcService) ServiceRegistry.getInstance().getConnections().get(InputType.NFC);
    }

    /**
     * Checks registration only, not whether the service is running, so a stopped but still
     * registered service counts. It logs when the result is false.
     */
    private static boolean isNfcRunning() {
        if (ServiceRegistry.getInstance().getConnections() != null && ServiceRegistry.getInstance().getConnections().get(InputType.NFC) != null) {
            return true;
        } else {
            Logger.log(LogGroup.SERVICE, LOG_TAG, "Service NFC not running");
            return false;
        }
    }

    /**
     * A null argument is a no-op. Each text is looked up by its resource key and passed through
     * unescapeJava, so an escape such as \n in the resource becomes a real newline.
     */
    public static void applyMessages(LocaleUpdater localeHelper) {
        if (localeHelper != null) {
            localeHelper.setCancel(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceCancel")));
            localeHelper.setNfcAdapterRequired(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgNfcAdapterRequired")));
            localeHelper.setNfcAlertFileRequired(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgNfcAlertFileRequired")));
            localeHelper.setNfcSupportedAssetFileTypes(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgNfcSupportedAssetFileTypes")));
            localeHelper.setNoReadIntervalPart1SameTag(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart1SameTag")));
            localeHelper.setNoReadIntervalPart1(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart1")));
            localeHelper.setNoReadIntervalPart2(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart2")));
            localeHelper.setNoReadIntervalPart3(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart3")));
            localeHelper.setSecurityException(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgSecurityException")));
            localeHelper.setSecurityExceptionVibrate(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgSecurityExceptionVibrate")));
            localeHelper.setServiceNotStarted(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceMsgServiceNotStarted")));
            localeHelper.setOk(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceOk")));
            localeHelper.setQuestion1(StringEscapeUtils.unescapeJava(StringResources.getInstance().getString("@string/$nfcServiceQuestion1")));
        }
    }
}
