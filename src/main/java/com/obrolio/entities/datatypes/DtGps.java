/*
 * Holds a position as two doubles, both 0.0 until set, with JSON conversion done by DtJson through
 * the shared mapper.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief GPS position data type holder
 */
public class DtGps implements DtDataType
{
    private double latitude;
    private double longitude;

    public DtGps(){};

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * "latitude,longitude", the text form that DataService reads back into a position.
     */
    @Override
    public String toString() {
        // Uses Double's own text form, so 48.1 and 11.5 give "48.1,11.5", while a value below
        // 0.001 such as 0.0001 is written "1.0E-4".
        return latitude + "," + longitude;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtGps.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
