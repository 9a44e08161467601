/*
 * A HashMap whose three fixed keys hold the account fields, so it can be stored and read as a
 * plain map. The getters cast to String, so a non-String value under one of these keys throws
 * ClassCastException, and a missing key gives null.
 */
package com.obrolio.entities;

import java.util.HashMap;

/**
 * One bank account of a BANKDETAILS value, stored and read as the map
 * {"iban": ..., "bic": ..., "bankName": ...}.
 */
public class BankDetails extends HashMap<String, Object>
{
    public static final String KEY_IBAN = "iban";
    public static final String KEY_BIC = "bic";
    public static final String KEY_BANK_NAME = "bankName";

    public BankDetails(){};

    public String getIban() {
        return (String) get(KEY_IBAN);
    }

    public void setIban(String iban) {
        put(KEY_IBAN, iban);
    }

    public String getBic() {
        return (String) get(KEY_BIC);
    }

    public void setBic(String bic) {
        put(KEY_BIC, bic);
    }

    public String getBankName() {
        return (String) get(KEY_BANK_NAME);
    }

    public void setBankName(String bankName) {
        put(KEY_BANK_NAME, bankName);
    }
}
