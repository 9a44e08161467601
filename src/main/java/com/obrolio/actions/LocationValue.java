package com.obrolio.actions;

import com.obrolio.entities.datatypes.DtGps;

/**
 * One route waypoint passed to OSRMService.getRouteData.
 */
public class LocationValue {

    private DtGps point;

    public LocationValue(DtGps point) {
        this.point = point;
    }

    public DtGps getPoint() {
        return point;
    }

    public void setPoint(DtGps point) {
        this.point = point;
    }
}
