package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;

import java.util.List;

/**
 * Maps a raw field value of a stored document (a String, number, map or list as Couchbase Lite
 * returns it) onto a typed holder, the reverse of what StorageHandler.prepareValuesForDb stores.
 * A null value gives null.
 */
public class ValueConverter {

    public static <T> T convert(Object raw, Class<T> type) {
        return ObrolioLauncherApplication.objectMapper.convertValue(raw, type);
    }

    /**
     * A stored list of maps (phone numbers, e-mail addresses, files, bank details) as a list of
     * beans of the given type.
     */
    public static <T> List<T> convertList(Object raw, Class<T> type) {
        return ObrolioLauncherApplication.objectMapper.convertValue(raw,
                ObrolioLauncherApplication.objectMapper.getTypeFactory().constructCollectionType(List.class, type));
    }
}
