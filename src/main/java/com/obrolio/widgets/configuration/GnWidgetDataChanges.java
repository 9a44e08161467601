package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * Data in and out of a widget.
 */
public interface GnWidgetDataChanges {

    boolean setData(GnValue value);

    GnValue getData();

    boolean addData(GnValue value);
}
