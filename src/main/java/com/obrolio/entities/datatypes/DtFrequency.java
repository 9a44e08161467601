/*
 * Wraps one of five fixed frequencies so it travels through Jackson as a bare string. The holder
 * delegates its JSON form to the enum, and the enum's value text is what is written; on read,
 * either that text or the constant name is accepted.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Frequency data type holder. Stored, read and written as the frequency value, e.g.
 * "weekly".
 */
public class DtFrequency implements DtDataType
{
    public enum Frequencies
    {
        ONCE("once"),
        DAILY("daily"),
        WEEKLY("weekly"),
        MONTHLY("monthly"),
        YEARLY("yearly");

        private final String value;

        Frequencies(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * The frequency whose name or value equals the given text, ignoring case; null for any
         * other text.
         */
        @JsonCreator
        public static Frequencies getFrequencyByName(String name) {
            for (Frequencies frequency : values()) {
                // Both comparisons ignore case, so "WEEKLY", "weekly" and "Weekly" all give
                // WEEKLY. A null name matches nothing, since equalsIgnoreCase(null) is false.
                if (frequency.name().equalsIgnoreCase(name) || frequency.value.equalsIgnoreCase(name)) {
                    return frequency;
                }
            }
            return null;
        }
    }

    private Frequencies frequency;

    public DtFrequency(){};

    /**
     * Reading "monthly" first maps the text to MONTHLY through getFrequencyByName, then passes
     * that constant here. Text that matches no frequency gets null from that lookup.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public DtFrequency(Frequencies frequency)
    {
        this.frequency = frequency;
    }

    @JsonValue
    public Frequencies getFrequency() {
        return frequency;
    }

    @Override
    public String toString() {
        // An empty holder gives null, not the text "null".
        return frequency == null ? null : frequency.getValue();
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtFrequency.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
