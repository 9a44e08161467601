package com.obrolio.entities;

/**
 * Result of an SSO sign-up: code ("0" ok, "9" user exists), error (set on failure), ticket and
 * the credentials of the new account. Read by Jackson through the fields.
 */
public class LoginStatus
{
    private String code;
    private String error;
    private String ticket;
    private String username;
    private String password;

    public LoginStatus(){};

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public String getTicket() {
        return ticket;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
