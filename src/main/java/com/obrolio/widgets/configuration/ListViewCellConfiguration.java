package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * A list header or row cell that knows its column.
 */
public interface ListViewCellConfiguration {

    String getStringId();

    void setData(GnValue value);

    void clearData();
}
