package com.obrolio.entities;

/**
 * Special overlay state of the screen: the password-reset ticket URI an app link brought in.
 */
public class EnSpecialViews
{
    private String ticketPwReset;

    public EnSpecialViews(){};

    public String getTicketPwReset() {
        return ticketPwReset;
    }

    public void setTicketPwReset(String ticketPwReset) {
        this.ticketPwReset = ticketPwReset;
    }
}
