package com.obrolio.entities;

import com.obrolio.utils.StringEncoder;

/**
 * Credentials handed to the SSO login: user name and password, or an NFC tag id.
 */
public class LoginData
{
    private String username;
    private final String password;
    private final String nfc;

    public LoginData(String username, String password, String nfc)
    {
        this.username = username;
        this.password = password;
        this.nfc = nfc;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public String getNfc() {
        return nfc;
    }

    /**
     * The one-way hash of user name and password that the local user table keeps.
     */
    public String getEncryptedUPCredentials() {
        return StringEncoder.encrypt(username + password);
    }
}
