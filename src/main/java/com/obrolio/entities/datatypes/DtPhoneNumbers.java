package com.obrolio.entities.datatypes;

import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Phone numbers data type holder; the list starts empty and the setter keeps the caller's list
 */
public class DtPhoneNumbers implements DtDataType
{
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();

    public DtPhoneNumbers(){};

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtPhoneNumbers.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
