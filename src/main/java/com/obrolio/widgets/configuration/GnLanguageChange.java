/*
 * Declares one hook, with no arguments or result, for implementing widgets.
 */
package com.obrolio.widgets.configuration;

public interface GnLanguageChange {

    void onLanguageChange();
}
