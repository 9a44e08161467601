/*
 * Plain bean for the SSO login result and its stored JSON copy. Every field has a getter and
 * setter, and the empty constructors let SsoUser and its nested Gtc be created blank and filled
 * property by property. Gtc holds the terms text, and its one derived member turns the HTML into
 * styled text for display without becoming part of the JSON.
 */
package com.obrolio.entities;

import androidx.core.text.HtmlCompat;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The user the SSO server returns on login: session ticket, result code and error, account
 * state and the terms of use. Also kept as JSON in the user table (column ssoUser).
 * Codes: "0" ok, "1" not found, "3" wrong credentials, "4" disabled or too many attempts,
 * "9" exists, "30" password expired.
 */
public class SsoUser
{
    /**
     * Terms of use; content is HTML.
     */
    public static class Gtc
    {
        private String title;
        private String content;

        public Gtc(){};

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @JsonIgnore
        public CharSequence getFormattedContent() {
            // A null content is read as an empty string, so the result is empty text rather than a
            // failure. Legacy mode separates block elements such as paragraphs with blank lines.
            return HtmlCompat.fromHtml(content == null ? "" : content, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }
    }

    private String ticket;
    private String userName;
    /**
     * A wrapper type, so it stays null when the response has no id, unlike passwordDaysLeft, which
     * is a primitive and reads 0 when absent.
     */
    private Long userId;
    private String code;
    private String error;
    private String accStatus;
    private int passwordDaysLeft;
    private boolean obrolioGtcAccepted;
    private Gtc obrolioGtc;
    private boolean followUp;

    public SsoUser(){};

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getAccStatus() {
        return accStatus;
    }

    public void setAccStatus(String accStatus) {
        this.accStatus = accStatus;
    }

    public int getPasswordDaysLeft() {
        return passwordDaysLeft;
    }

    public void setPasswordDaysLeft(int passwordDaysLeft) {
        this.passwordDaysLeft = passwordDaysLeft;
    }

    public boolean isObrolioGtcAccepted() {
        return obrolioGtcAccepted;
    }

    public void setObrolioGtcAccepted(boolean obrolioGtcAccepted) {
        this.obrolioGtcAccepted = obrolioGtcAccepted;
    }

    public Gtc getObrolioGtc() {
        return obrolioGtc;
    }

    public void setObrolioGtc(Gtc obrolioGtc) {
        this.obrolioGtc = obrolioGtc;
    }

    public boolean isFollowUp() {
        return followUp;
    }

    public void setFollowUp(boolean followUp) {
        this.followUp = followUp;
    }
}
