/*
 * Fetches the AG user for an SSO ticket on a background thread and hands the result to the
 * follow-up listener on the main thread. The URL comes from the first execute argument, and
 * showDialog is passed through to the fetch.
 */
package com.obrolio.services.http;

import android.content.Context;
import android.os.AsyncTask;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.services.AgUserService;
import com.obrolio.services.callbacks.FollowUpListener;

/**
 * Follow-up fetch of the AG user after a background SSO login; the user goes to
 * FollowUpListener.onUserReceived.
 */
public class SsoFollowUpTask extends AsyncTask<String, Void, AgUserAndroid> {

    private final FollowUpListener listener;
    private final String ssoTicket;
    private final boolean showDialog;

    public SsoFollowUpTask(Context context, FollowUpListener listener, int orientation, String ssoTicket, boolean showDialog) {
        this.listener = listener;
        this.ssoTicket = ssoTicket;
        this.showDialog = showDialog;
    }

    @Override
    protected AgUserAndroid doInBackground(String... agUserUrl) {
        // Only the first argument passed to execute is used, and at least one must be given.
        return AgUserService.fetchAgUser(0, agUserUrl[0], ssoTicket, showDialog);
    }

    @Override
    protected void onPostExecute(AgUserAndroid agUser) {
        listener.onUserReceived(agUser);
    }
}
