// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The account's upload quotas in bytes, per media kind, as the server sends them in "userLimits". */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLimitsAndroid {
    /**
     * Holds the upload flags and byte counts as plain fields with getters and setters and no
     * checks, so a field that is never set stays false or 0.
     */
    private boolean documentUploadEnabled, pictureUploadEnabled, videoUploadEnabled, audioUploadEnabled;
    private long maxSizePerDocument, maxSizePerPicture, maxSizePerVideo, maxSizePerAudio;
    private long freeBytesPerDocument, freeBytesPerPicture, freeBytesPerVideo, freeBytesPerAudio;
    private long accountFreeBytes;

    public boolean isDocumentUploadEnabled() { return documentUploadEnabled; }
    public void setDocumentUploadEnabled(boolean v) { documentUploadEnabled = v; }
    public boolean isPictureUploadEnabled() { return pictureUploadEnabled; }
    public void setPictureUploadEnabled(boolean v) { pictureUploadEnabled = v; }
    public boolean isVideoUploadEnabled() { return videoUploadEnabled; }
    public void setVideoUploadEnabled(boolean v) { videoUploadEnabled = v; }
    public boolean isAudioUploadEnabled() { return audioUploadEnabled; }
    public void setAudioUploadEnabled(boolean v) { audioUploadEnabled = v; }
    public long getMaxSizePerDocument() { return maxSizePerDocument; }
    public void setMaxSizePerDocument(long v) { maxSizePerDocument = v; }
    public long getMaxSizePerPicture() { return maxSizePerPicture; }
    public void setMaxSizePerPicture(long v) { maxSizePerPicture = v; }
    public long getMaxSizePerVideo() { return maxSizePerVideo; }
    public void setMaxSizePerVideo(long v) { maxSizePerVideo = v; }
    public long getMaxSizePerAudio() { return maxSizePerAudio; }
    public void setMaxSizePerAudio(long v) { maxSizePerAudio = v; }
    public long getFreeBytesPerDocument() { return freeBytesPerDocument; }
    public void setFreeBytesPerDocument(long v) { freeBytesPerDocument = v; }
    public long getFreeBytesPerPicture() { return freeBytesPerPicture; }
    public void setFreeBytesPerPicture(long v) { freeBytesPerPicture = v; }
    public long getFreeBytesPerVideo() { return freeBytesPerVideo; }
    public void setFreeBytesPerVideo(long v) { freeBytesPerVideo = v; }
    public long getFreeBytesPerAudio() { return freeBytesPerAudio; }
    public void setFreeBytesPerAudio(long v) { freeBytesPerAudio = v; }
    public long getAccountFreeBytes() { return accountFreeBytes; }
    public void setAccountFreeBytes(long v) { accountFreeBytes = v; }
}
