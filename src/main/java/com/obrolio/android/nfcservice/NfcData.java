package com.obrolio.android.nfcservice;

/**
 * One NFC read: the tag id as upper-case hex digits and the text embedded in its first NDEF
 * record ("" when the tag carries none).
 */
public class NfcData {
    private final String tagId;
    private final String embeddedData;

    public NfcData(String tagId, String embeddedData) {
        this.tagId = tagId;
        this.embeddedData = embeddedData;
    }

    public String getTagId() {
        return tagId;
    }

    public String getEmbeddedData() {
        return embeddedData;
    }
}
