package com.obrolio.android.nfcservice.types;

/**
 * Which part of a tag is read: its id or the data embedded in its NDEF message.
 */
public enum NfcSourceType {
    TAGID, EMBEDDED
}
