package com.obrolio.entities.datatypes.interfaces;

/**
 * Value holders that carry a display format.
 */
public interface DtWithFormat
{
    void setFormat(String format);
}
