package com.obrolio.services.http;

import android.os.AsyncTask;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.services.AgUserService;
import com.obrolio.services.ReplicationService;

/**
 * Quiet GET of the AG user with the SSO ticket: the periodic session check (no callback; a 401
 * refreshes the SSO user inside AgUserService) and the fresh replication details after a
 * re-login.
 */
public class SsoUserRequest extends AsyncTask<String, Void, AgUserAndroid> {

    private final ReplicationService.ResultCallback callback;
    private final String ssoTicket;

    public SsoUserRequest(ReplicationService.ResultCallback callback, int requestCode, String ssoTicket) {
        this.callback = callback;
        this.ssoTicket = ssoTicket;
    }

    @Override
    protected AgUserAndroid doInBackground(String... agUserUrl) {
        return AgUserService.requestAgUser(agUserUrl[0], ssoTicket);
    }

    @Override
    protected void onPostExecute(AgUserAndroid agUser) {
        if (callback != null) callback.processFinish(agUser);
    }
}
