/*
 * Selects an item by position or by value, reporting success as a boolean.
 */
package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

public interface GnSelectionWidget {

    boolean setSelectedItem(int index);

    boolean setSelectedItem(GnValue value);
}
