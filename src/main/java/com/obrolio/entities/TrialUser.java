package com.obrolio.entities;

import java.util.Date;

/**
 * Trial state of the SSO account ("user.json"): trialCustomer, accountStatus ("ACTIVE") and
 * trialEnd (milliseconds or ISO-8601 date). Read by Jackson through the fields.
 */
public class TrialUser
{
    private Boolean trialCustomer;
    private String accountStatus;
    private Date trialEnd;

    public TrialUser(){};

    public Boolean getTrialCustomer() {
        return trialCustomer;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public Date getTrialEnd() {
        return trialEnd;
    }
}
