package com.obrolio.entities;

/**
 * One media item of a media value: a local path or URI (PATH), or a file stored with a database
 * entry (DATABASE: the entry id and the file id, with the file's metadata when known).
 */
public class MediaAddress
{
    public enum MediaSourceType
    {
        PATH,
        DATABASE
    }

    private String mediaAddress;
    private MediaSourceType mediaSourceType = MediaSourceType.PATH;
    private String dbEntryId;
    private FileInfo fileInfo;
    private MediaType mediaType;
    private long duration;
    private long timeOfCreation;
    private boolean fileRenamed;

    public MediaAddress(){};

    /**
     * A local path or URI.
     */
    public MediaAddress(String address)
    {
        this.mediaAddress = address;
    }

    /**
     * The file with the given id inside the database entry containingRowId.
     */
    public MediaAddress(String address, String containingRowId)
    {
        this.mediaAddress = address;
        this.dbEntryId = containingRowId;
        this.mediaSourceType = MediaSourceType.DATABASE;
    }

    /**
     * A stored file of the database entry rowId, described by its metadata.
     */
    public MediaAddress(String rowId, FileInfo fileInfo)
    {
        this(fileInfo.getId(), rowId);
        this.fileInfo = fileInfo;
    }

    public String getMediaAddress() {
        return mediaAddress;
    }

    public MediaSourceType getMediaSourceType() {
        return mediaSourceType;
    }

    public String getDbEntryId() {
        return dbEntryId;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * In seconds.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * In milliseconds since the epoch.
     */
    public long getTimeOfCreation() {
        return timeOfCreation;
    }

    public void setTimeOfCreation(long timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
    }

    /**
     * Whether the file at the path already carries its final name, which is then stored as is.
     */
    public boolean isFileRenamed() {
        return fileRenamed;
    }

    public void setFileRenamed(boolean fileRenamed) {
        this.fileRenamed = fileRenamed;
    }
}
