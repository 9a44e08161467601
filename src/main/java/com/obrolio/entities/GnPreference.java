package com.obrolio.entities;

import android.content.Context;

import androidx.preference.Preference;

/**
 * One settings entry of an app's preferences XML (<Preference gn:key="..." gn:isVisible="..."/>):
 * which launcher setting it names and whether that setting is shown.
 */
public class GnPreference extends Preference
{
    private String type;

    public GnPreference(Context context)
    {
        super(context);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsVisible(Boolean isVisible) {
        setVisible(Boolean.TRUE.equals(isVisible));
    }
}
