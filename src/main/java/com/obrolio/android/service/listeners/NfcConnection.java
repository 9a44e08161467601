/*
 * An input service connection that receives NFC intents through passNfcIntent.
 */
package com.obrolio.android.service.listeners;

import android.content.Intent;

import com.obrolio.android.service.api.InputServiceConnection;

public interface NfcConnection extends InputServiceConnection {
    void passNfcIntent(Intent intent);
}
