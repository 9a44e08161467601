/*
 * Declares an EventObject subclass with three action-kind constants; its protected constructor
 * uses a new Object as the source.
 */
package com.obrolio.actions;

import java.util.EventObject;

public class ActionEvent extends EventObject {
    public static int KIND_NONE = 0;
    public static int KIND_PRIMARY = 1;
    public static int KIND_SECONDARY = 2;

    protected ActionEvent() {
        super(new Object());
    }
}
