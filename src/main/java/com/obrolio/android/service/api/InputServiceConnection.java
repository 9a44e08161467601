package com.obrolio.android.service.api;

/**
 * An input service (GPS, NFC, QR) registered for the current screen.
 */
public interface InputServiceConnection {
}
