/*
 * Runs one blocking GET against the server's ping endpoint on the AsyncTask background thread and
 * hands the status code to a listener on the main thread. The constructor takes a single object
 * that implements both listener interfaces and stores it in two fields. The followUp flag decides
 * which of its two methods onPostExecute calls.
 */
package com.obrolio.services.http;

import android.content.Context;
import android.os.AsyncTask;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.FollowUpListener;
import com.obrolio.services.callbacks.HostCheckListener;
import com.obrolio.widgets.GnLogin;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reachability check of the API server (GET api/ping). The HTTP status, or 0 when no response
 * came, goes to onHostChecked, or to isFollowUpCheck for a follow-up check.
 */
public class HostCheckTask extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "com.obrolio.services.http.HostCheckTask";

    private final HostCheckListener hostCheckListener;
    private final FollowUpListener followUpListener;
    private final boolean followUp;

    /**
     * The intersection bound lets either callback be called later without a cast.
     */
    public <L extends HostCheckListener & FollowUpListener> HostCheckTask(Context context, L listener, boolean followUp) {
        this.hostCheckListener = listener;
        this.followUpListener = listener;
        this.followUp = followUp;
    }

    @Override
    protected Integer doInBackground(String... unused) {
        Request request = new Request.Builder()
                .url(ServerEndpoints.getServerConfigForPath(GnLogin.AG_API_SERVER_PING).getUrl())
                .get()
                .build();
        // try-with-resources closes the response. Any status, including error codes such as 500,
        // is returned unchanged.
        try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
            return response.code();
        } catch (IOException e) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "host check failed: " + e.getMessage());
            // 0 marks that no response came, which no real HTTP status can be.
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        if (followUp) {
            followUpListener.isFollowUpCheck(code);
        } else {
            hostCheckListener.onHostChecked(code);
        }
    }
}
