package com.obrolio.entities;

import java.util.HashMap;

/**
 * One e-mail entry of an EMAIL value, stored and read as the map {"email": ..., "name": ...}.
 * The display format is not part of the map.
 */
public class EmailAddress extends HashMap<String, Object>
{
    public static final String KEY_EMAIL = "email";
    public static final String KEY_NAME = "name";

    private String format;

    public EmailAddress(){};

    public String getEmail() {
        return (String) get(KEY_EMAIL);
    }

    public void setEmail(String email) {
        put(KEY_EMAIL, email);
    }

    public String getName() {
        return (String) get(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    /**
     * A text in which "{email}" and "{name}" stand for the entry's values, e.g. "{name}: {email}".
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * The entry in its format; without one "name <email>", or the address alone when it has no
     * name.
     */
    @Override
    public String toString() {
        if (format != null) {
            return FormattedEntry.format(format, this);
        }
        String name = getName();
        return name == null || name.isEmpty() ? getEmail() : name + " <" + getEmail() + ">";
    }
}
