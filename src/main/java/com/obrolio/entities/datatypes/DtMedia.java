/*
 * Wraps a list of media addresses as a data type value that round-trips through DtJson. The list
 * starts empty, so the getter of a default-constructed holder returns an empty list rather than
 * null until a null list is set.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.List;

public class DtMedia implements DtDataType
{
    private List<MediaAddress> mediaAddresses = new ArrayList<>();

    public DtMedia(){};

    public DtMedia(List<MediaAddress> mediaAddresses)
    {
        this.mediaAddresses = mediaAddresses;
    }

    public List<MediaAddress> getMediaAddress() {
        return mediaAddresses;
    }

    public void setMediaAddress(List<MediaAddress> mediaAddresses) {
        this.mediaAddresses = mediaAddresses;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtMedia.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
