package com.obrolio.android.nfcservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.android.nfcservice.types.NfcAlertType;
import com.obrolio.android.nfcservice.types.NfcSourceType;
import com.obrolio.android.service.events.ServiceEvent;
import com.obrolio.android.service.events.ServiceEventListener;
import com.obrolio.android.service.events.ServiceResumeListener;
import com.obrolio.android.service.listeners.NfcConnection;
import com.obrolio.android.service.listeners.ResumeReceiver;
import com.obrolio.logging.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NFC tag reader. The activity hands it the NFC intents it receives (passNfcIntent); while it is
 * started and enabled each read becomes a ServiceEvent holding NfcData for the event listeners,
 * followed by the sound or vibration alert. Within the reading interval (seconds) after a read,
 * other reads are refused, and a read of the same tag only when repeat is off. The messages are
 * shared by all readers (NfcActions.applyMessages puts in the localised ones).
 */
public class LocaleUpdater implements NfcConnection, ResumeReceiver {

    private static final String TAG = "com.obrolio.android.nfcservice.LocaleUpdater";
    private static final List<String> SUPPORTED_SOUND_TYPES = Arrays.asList("mp3", "wav", "ogg");

    protected final Context context;
    private final List<ServiceEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<ServiceResumeListener> resumeListeners = new CopyOnWriteArrayList<>();

    private boolean running = false;
    private boolean enabled = true;
    private boolean repeat = true;
    private int readingInterval = 0;
    private NfcSourceType sourceType = NfcSourceType.TAGID;
    private NfcAlertType alertType = NfcAlertType.NONE;
    private boolean soundEnabled = true;
    private String soundFile = null;

    private String lastReadValue = null;
    private long lastReadMillis = 0;

    private static String cancel = "Cancel";
    private static String nfcAdapterRequired = "NFC is required.";
    private static String nfcAlertFileRequired = "An alert sound file is required.";
    private static String nfcSupportedAssetFileTypes = "Supported sound files: mp3, wav, ogg.";
    private static String noReadIntervalPart1SameTag = "The same tag can be read again in ";
    private static String noReadIntervalPart1 = "The next tag can be read in ";
    private static String noReadIntervalPart2 = " seconds (interval ";
    private static String noReadIntervalPart3 = " seconds).";
    private static String securityException = "NFC access refused.";
    private static String securityExceptionVibrate = "Vibration refused.";
    private static String serviceNotStarted = "NFC reading is not started.";
    private static String ok = "OK";
    private static String question1 = "Open the NFC settings?";

    public LocaleUpdater(Context context) {
        this.context = context;
    }

    /**
     * True when the device has an enabled NFC adapter. Otherwise, with showDialogs, the user is
     * asked to switch NFC on in the system settings.
     */
    public static boolean checkNfcSupport(final Context context, boolean showDialogs) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        Logger.log(Logger.LogGroup.SERVICE, TAG, adapter == null ? "No NFC adapter" : "NFC adapter disabled");
        if (showDialogs) {
            showNfcDialog(context, adapter != null);
        }
        return false;
    }

    private static void showNfcDialog(final Context context, boolean adapterPresent) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setNegativeButton(cancel, null);
        if (adapterPresent) {
            builder.setMessage(nfcAdapterRequired + "\n" + question1)
                    .setPositiveButton(ok, (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
        } else {
            builder.setMessage(nfcAdapterRequired);
        }
        builder.show();
    }

    public void startService() {
        running = true;
        enableForegroundDispatch();
        Logger.log(Logger.LogGroup.SERVICE, TAG, "NFC reading started");
    }

    public void stopService() {
        running = false;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null && context instanceof Activity) {
            try {
                adapter.disableForegroundDispatch((Activity) context);
            } catch (IllegalStateException e) {
                Logger.log(Logger.LogGroup.SERVICE, TAG, "Foreground dispatch not active");
            }
        }
        Logger.log(Logger.LogGroup.SERVICE, TAG, "NFC reading stopped");
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running && enabled;
    }

    /**
     * Routes the tags to the activity while it is in front; needs the activity resumed, so it is
     * repeated on every resume.
     */
    private void enableForegroundDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        try {
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        } catch (IllegalStateException e) {
            Logger.log(Logger.LogGroup.SERVICE, TAG, "Activity not resumed, foreground dispatch follows on resume");
        } catch (SecurityException e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, securityException);
        }
    }

    @Override
    public void onResumeReceived() {
        if (running) enableForegroundDispatch();
        for (ServiceResumeListener listener : resumeListeners) {
            listener.onServiceOnResume();
        }
    }

    @Override
    public void passNfcIntent(Intent intent) {
        if (!running || !enabled) {
            Logger.log(Logger.LogGroup.SERVICE, TAG, serviceNotStarted);
            return;
        }
        String tagId = readTagId(intent);
        if (tagId == null) {
            return;
        }
        NfcData data = new NfcData(tagId, readEmbeddedData(intent));
        String value = sourceType == NfcSourceType.TAGID ? data.getTagId() : data.getEmbeddedData();

        long now = System.currentTimeMillis();
        long remaining = lastReadMillis + readingInterval * 1000L - now;
        if (remaining > 0 && (!value.equals(lastReadValue) || !repeat)) {
            String message = (value.equals(lastReadValue) ? noReadIntervalPart1SameTag : noReadIntervalPart1)
                    + ((remaining + 999) / 1000) + noReadIntervalPart2 + readingInterval + noReadIntervalPart3;
            Logger.log(Logger.LogGroup.SERVICE, TAG, message);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }
        lastReadValue = value;
        lastReadMillis = now;

        alert();
        ServiceEvent event = new ServiceEvent(data);
        for (ServiceEventListener listener : eventListeners) {
            listener.onServiceResult(event);
        }
    }

    private static String readTagId(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) id = tag.getId();
        }
        if (id == null) return null;
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            hex.append(String.format(Locale.ROOT, "%02X", b));
        }
        return hex.toString();
    }

    /**
     * The first record of the first NDEF message: a text record's text, otherwise the payload as
     * UTF-8.
     */
    private static String readEmbeddedData(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) return "";
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) return "";
        NdefRecord record = records[0];
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            int languageLength = payload[0] & 0x3F;
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                    (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    private void alert() {
        if (alertType == NfcAlertType.VIBRATE) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(200);
            } catch (SecurityException e) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, securityExceptionVibrate);
            }
        } else if (alertType == NfcAlertType.SOUND && soundEnabled) {
            if (soundFile == null) {
                Logger.log(Logger.LogGroup.SERVICE, TAG, nfcAlertFileRequired);
                return;
            }
            try {
                MediaPlayer player = ObrolioLauncherApplication.getMediaPlayer();
                player.reset();
                player.setDataSource(soundFile);
                player.prepare();
                player.start();
            } catch (IOException | IllegalStateException e) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Cannot play " + soundFile + ": " + e.getMessage());
            }
        }
    }

    public void addEventListener(ServiceEventListener listener) {
        if (!eventListeners.contains(listener)) eventListeners.add(listener);
    }

    public void addResumeListener(ServiceResumeListener listener) {
        if (!resumeListeners.contains(listener)) resumeListeners.add(listener);
    }

    public void setReadingInterval(int seconds) {
        this.readingInterval = seconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setSourceType(NfcSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public NfcAlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(NfcAlertType alertType) {
        this.alertType = alertType;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * Only mp3, wav and ogg files are taken; another type leaves the sound unset.
     */
    public void setSoundFile(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (SUPPORTED_SOUND_TYPES.contains(extension)) {
            this.soundFile = path;
        } else {
            Logger.log(Logger.LogGroup.SERVICE, TAG, nfcSupportedAssetFileTypes);
        }
    }

    public void setCancel(String cancel) {
        LocaleUpdater.cancel = cancel;
    }

    public void setNfcAdapterRequired(String nfcAdapterRequired) {
        LocaleUpdater.nfcAdapterRequired = nfcAdapterRequired;
    }

    public void setNfcAlertFileRequired(String nfcAlertFileRequired) {
        LocaleUpdater.nfcAlertFileRequired = nfcAlertFileRequired;
    }

    public void setNfcSupportedAssetFileTypes(String nfcSupportedAssetFileTypes) {
        LocaleUpdater.nfcSupportedAssetFileTypes = nfcSupportedAssetFileTypes;
    }

    public void setNoReadIntervalPart1SameTag(String noReadIntervalPart1SameTag) {
        LocaleUpdater.noReadIntervalPart1SameTag = noReadIntervalPart1SameTag;
    }

    public void setNoReadIntervalPart1(String noReadIntervalPart1) {
        LocaleUpdater.noReadIntervalPart1 = noReadIntervalPart1;
    }

    public void setNoReadIntervalPart2(String noReadIntervalPart2) {
        LocaleUpdater.noReadIntervalPart2 = noReadIntervalPart2;
    }

    public void setNoReadIntervalPart3(String noReadIntervalPart3) {
        LocaleUpdater.noReadIntervalPart3 = noReadIntervalPart3;
    }

    public void setSecurityException(String securityException) {
        LocaleUpdater.securityException = securityException;
    }

    public void setSecurityExceptionVibrate(String securityExceptionVibrate) {
        LocaleUpdater.securityExceptionVibrate = securityExceptionVibrate;
    }

    public void setServiceNotStarted(String serviceNotStarted) {
        LocaleUpdater.serviceNotStarted = serviceNotStarted;
    }

    public void setOk(String ok) {
        LocaleUpdater.ok = ok;
    }

    public void setQuestion1(String question1) {
        LocaleUpdater.question1 = question1;
    }
}
