package com.obrolio.entities.datatypes;

import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief E-mail data type holder; the list starts empty and the setter keeps the caller's list
 */
public class DtEmail implements DtDataType
{
    private List<EmailAddress> emails = new ArrayList<>();

    public DtEmail(){};

    public List<EmailAddress> getEmails() {
        return emails;
    }

    public void setEmails(List<EmailAddress> emails) {
        this.emails = emails;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtEmail.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
