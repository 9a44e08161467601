package com.obrolio.entities;

/**
 * Envelope of the SSO sign-up response: {"loginStatus":{...}}.
 */
public class LoginStatusWrapper
{
    public LoginStatus loginStatus;
}
