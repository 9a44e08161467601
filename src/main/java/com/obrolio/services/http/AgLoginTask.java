package com.obrolio.services.http;

import android.os.AsyncTask;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.services.AgUserService;
import com.obrolio.services.ReplicationService;

/**
 * Fetches the AG user (apps, company, replication details) for the SSO ticket from the given
 * "api/ag/user" URL, with error dialogs, and hands it (or null) to the callback.
 */
public class AgLoginTask extends AsyncTask<String, Void, AgUserAndroid> {

    private final ReplicationService.ResultCallback callback;
    private final String ssoTicket;

    public AgLoginTask(ReplicationService.ResultCallback callback, int orientation, String ssoTicket) {
        this.callback = callback;
        this.ssoTicket = ssoTicket;
    }

    @Override
    protected AgUserAndroid doInBackground(String... agUserUrl) {
        return AgUserService.fetchAgUser(0, agUserUrl[0], ssoTicket, true);
    }

    @Override
    protected void onPostExecute(AgUserAndroid agUser) {
        callback.processFinish(agUser);
    }
}
