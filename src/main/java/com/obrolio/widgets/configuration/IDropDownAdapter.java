/*
 * Gives access to the DropdownData list behind an implementing adapter.
 */
package com.obrolio.widgets.configuration;

import com.obrolio.entities.DropdownData;

import java.util.List;

public interface IDropDownAdapter {

    List<DropdownData> getData();
}
