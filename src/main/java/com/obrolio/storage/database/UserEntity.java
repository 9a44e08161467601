package com.obrolio.storage.database;

/**
 * A user stored in the local "users" table for offline login: decoded name, password and NFC id,
 * and the last SSO user and AG user JSON received from the server.
 */
public class UserEntity {

    private String userId;
    private String userName;
    private String password;
    private String nfc;
    private String agUserJson;
    private String ssoUserJson;

    public UserEntity() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNfc() {
        return nfc;
    }

    public void setNfc(String nfc) {
        this.nfc = nfc;
    }

    public String getAgUserJson() {
        return agUserJson;
    }

    public void setAgUserJson(String agUserJson) {
        this.agUserJson = agUserJson;
    }

    public String getSsoUserJson() {
        return ssoUserJson;
    }

    public void setSsoUserJson(String ssoUserJson) {
        this.ssoUserJson = ssoUserJson;
    }
}
