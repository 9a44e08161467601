package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;

import java.io.UncheckedIOException;

/**
 * JSON reading and writing of the value holders through the shared object mapper, with Jackson's
 * checked exceptions rethrown unchecked.
 */
public final class DtJson
{
    private DtJson() {}

    public static <T> T read(String json, Class<T> type) {
        try {
            return ObrolioLauncherApplication.objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String write(Object value) {
        try {
            return ObrolioLauncherApplication.objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
