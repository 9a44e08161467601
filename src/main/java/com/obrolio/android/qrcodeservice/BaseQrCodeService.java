/*
 * Launches an external scanner activity through an implicit intent carrying the configured extras,
 * with serviceId as the request code, and tracks whether that scan is outstanding in running. The
 * setters only store values, and startScanning reads them when it builds the intent, so they must
 * be called before it. stopScanning closes the scanner by the same request code, while
 * onResultHandled only clears the flag. The context is cast to Activity on every launch and stop,
 * so it must be an Activity or a ClassCastException follows.
 */
package com.obrolio.android.qrcodeservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.obrolio.android.service.api.InputServiceConnection;
import com.obrolio.logging.Logger;

/**
 * Starts the barcode scanner activity for result; the request code is the service id. The
 * scanner answers with the code in the extra "resultDisplayValue", which the activity hands to
 * the subclass; onResultHandled ends the scan.
 */
public class BaseQrCodeService implements InputServiceConnection {

    /**
     * Action of the implicit intent; if no activity handles it, startActivityForResult throws
     * ActivityNotFoundException, which startScanning logs instead of rethrowing.
     */
    public static final String ACTION_SCAN = "com.obrolio.qrcodeservice.SCAN";
    /**
     * Extra keys under which startScanning passes the settings; the scanner reads them by these
     * exact names.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    public static final String EXTRA_PROMPT_MESSAGE = "promptMessage";
    public static final String EXTRA_CONFIRMATION_MESSAGE = "confirmationMessage";
    public static final String EXTRA_CONFIRM_BUTTON_TEXT = "confirmButtonText";
    public static final String EXTRA_AUTO_ENABLE_TORCH = "autoEnableTorch";

    private static final String TAG = "com.obrolio.android.qrcodeservice.BaseQrCodeService";

    protected final Context context;
    private final String deviceId;
    /**
     * Used both as the startActivityForResult request code and by finishActivity. Two services on
     * one activity that keep the default 1 get results with the same request code.
     */
    private int serviceId = 1;
    private String promptMessage;
    private String confirmationMessage;
    private String confirmButtonText;
    private boolean autoEnableTorch = false;
    /**
     * Becomes true only after a launch that did not throw, and is cleared by stopScanning or
     * onResultHandled.
     */
    private boolean running = false;

    public BaseQrCodeService(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    public void setConfirmButtonText(String confirmButtonText) {
        this.confirmButtonText = confirmButtonText;
    }

    public void setAutoEnableTorch(boolean autoEnableTorch) {
        this.autoEnableTorch = autoEnableTorch;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Unset messages go into the intent as null String extras. A change made through a setter
     * affects only the next call.
     */
    public void startScanning() {
        Intent intent = new Intent(ACTION_SCAN)
                .putExtra(EXTRA_DEVICE_ID, deviceId)
                .putExtra(EXTRA_PROMPT_MESSAGE, promptMessage)
                .putExtra(EXTRA_CONFIRMATION_MESSAGE, confirmationMessage)
                .putExtra(EXTRA_CONFIRM_BUTTON_TEXT, confirmButtonText)
                .putExtra(EXTRA_AUTO_ENABLE_TORCH, autoEnableTorch);
        try {
            ((Activity) context).startActivityForResult(intent, serviceId);
            // Set after the launch, so a failed launch leaves running false and a later
            // stopScanning does nothing.
            running = true;
        } catch (ActivityNotFoundException e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "No barcode scanner installed");
        }
    }

    public void stopScanning() {
        // Without this guard, finishActivity would be called with a request code that was never
        // started or has already ended.
        if (running) {
            ((Activity) context).finishActivity(serviceId);
            running = false;
        }
    }

    /**
     * Clears the flag without calling finishActivity, so a later stopScanning becomes a no-op.
     */
    public void onResultHandled() {
        running = false;
    }
}
