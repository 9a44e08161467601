package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Metadata of a file stored with a database entry, as its media field holds it:
 * {"id", "thumbnailId", "timestamp", "filename", "size", "uploadedBy"}. Other keys of the stored
 * map (the file itself, createdOn, duration) are not read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo
{
    private String id;
    private String thumbnailId;
    private long timestamp;
    private String filename;
    private long size;
    private String uploadedBy;

    public FileInfo(){};

    public String getId() {
        return id;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }
}
