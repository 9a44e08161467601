package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * Refreshes the rows a collection widget already shows.
 */
public interface GnCollectionWidgetDataChanges {

    void updateData(GnValue value);
}
