package com.obrolio.services.http;

import android.os.AsyncTask;

import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.services.ReplicationService;
import com.obrolio.services.SsoUserMapper;

/**
 * SSO login with user/password or NFC id off the main thread; the SsoUser (null when the server
 * could not be reached) goes to the callback. A follow-up run marks the user as follow-up.
 */
public class SsoLoginTask extends AsyncTask<LoginData, Void, SsoUser> {

    public enum LoginType {USERPASS, NFC}

    private final LoginType loginType;
    private final ReplicationService.ResultCallback callback;
    private final boolean followUp;

    public SsoLoginTask(LoginType loginType, ReplicationService.ResultCallback callback, int orientation) {
        this(loginType, callback, orientation, false, false);
    }

    public SsoLoginTask(LoginType loginType, ReplicationService.ResultCallback callback, int orientation, boolean followUp, boolean background) {
        this.loginType = loginType;
        this.callback = callback;
        this.followUp = followUp;
    }

    @Override
    protected SsoUser doInBackground(LoginData... loginData) {
        SsoUser user = loginType == LoginType.NFC
                ? SsoUserMapper.loginNfc(new SsoUser(), loginData[0])
                : SsoUserMapper.loginJson(new SsoUser(), loginData[0]);
        if (user != null) user.setFollowUp(followUp);
        return user;
    }

    @Override
    protected void onPostExecute(SsoUser user) {
        callback.processFinish(user);
    }
}
