package com.obrolio.entities;

import java.util.HashMap;

/**
 * One entry of a PHONENUMBERS value, stored and read as the map
 * {"phoneNumber": ..., "name": ..., "info": ...}. The display format is not part of the map.
 */
public class PhoneNumber extends HashMap<String, Object>
{
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_NAME = "name";
    public static final String KEY_INFO = "info";

    private String format;

    public PhoneNumber(){};

    public String getPhoneNumber() {
        return (String) get(KEY_PHONE_NUMBER);
    }

    public void setPhoneNumber(String phoneNumber) {
        put(KEY_PHONE_NUMBER, phoneNumber);
    }

    public String getName() {
        return (String) get(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public String getInfo() {
        return (String) get(KEY_INFO);
    }

    public void setInfo(String info) {
        put(KEY_INFO, info);
    }

    /**
     * A text in which "{phoneNumber}", "{name}" and "{info}" stand for the entry's values, e.g.
     * "{name} ({info}): {phoneNumber}".
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * The entry in its format; without one the number alone.
     */
    @Override
    public String toString() {
        return format != null ? FormattedEntry.format(format, this) : getPhoneNumber();
    }
}
