package com.obrolio.android.nfcservice.types;

/**
 * Feedback on a successful NFC read.
 */
public enum NfcAlertType {
    SOUND, VIBRATE, NONE
}
