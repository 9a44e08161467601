package com.obrolio.entities;

/**
 * An app (configuration set) run inside the launcher, named by its id; "$defaultApp" is the
 * launcher's own.
 */
public class ObrolioApp
{
    private final String appId;

    public ObrolioApp(String appId)
    {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
