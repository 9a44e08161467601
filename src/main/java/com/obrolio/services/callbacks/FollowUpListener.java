/*
 * Receives the HTTP status of a follow-up host check and the fetched AG user.
 */
package com.obrolio.services.callbacks;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;

public interface FollowUpListener {
    void isFollowUpCheck(Integer httpCode);

    void onUserReceived(AgUserAndroid user);
}
