package com.obrolio.entities;

/**
 * Sign-up request body for the SSO server. For a Google or Facebook sign-up username and password
 * are null and accessToken carries the provider's token.
 */
public class SignUpUser
{
    private final String username;
    private final String password;
    private final boolean accepted;
    private final String language;
    private final String accessToken;

    public SignUpUser(String username, String password, boolean accepted, String language, String accessToken)
    {
        this.username = username;
        this.password = password;
        this.accepted = accepted;
        this.language = language;
        this.accessToken = accessToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
