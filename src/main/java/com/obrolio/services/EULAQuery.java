package com.obrolio.services;

/**
 * Body of the SSO "save_eula.json" call.
 */
public class EULAQuery {
    private final boolean accepted;

    public EULAQuery(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
