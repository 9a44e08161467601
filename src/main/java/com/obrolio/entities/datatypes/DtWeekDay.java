package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * @brief Week day data type holder. Stored, read and written as the list of day names, e.g.
 * ["MONDAY","FRIDAY"].
 */
public class DtWeekDay implements DtDataType
{
    /**
     * In the order of java.util.Calendar's day numbers, SUNDAY first.
     */
    public enum WeekDays
    {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

        public static boolean isInEnum(String name) {
            for (WeekDays day : values()) {
                if (day.name().equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The days named in the list; names that are no day are left out. A null list gives no
         * day.
         */
        public static Set<WeekDays> getSelectedWeekdaysSetFromStringList(List<String> names) {
            Set<WeekDays> days = EnumSet.noneOf(WeekDays.class);
            if (names != null) {
                for (String name : names) {
                    if (isInEnum(name)) {
                        days.add(valueOf(name));
                    }
                }
            }
            return days;
        }

        /**
         * One bit per day, SUNDAY = 1, MONDAY = 2, ... SATURDAY = 64.
         */
        public static int getIntFromSelectedWeekDays(Set<WeekDays> days) {
            int mask = 0;
            for (WeekDays day : days) {
                mask |= 1 << day.ordinal();
            }
            return mask;
        }
    }

    private Set<WeekDays> weekdays = EnumSet.noneOf(WeekDays.class);

    public DtWeekDay(){};

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public DtWeekDay(Set<WeekDays> weekdays)
    {
        this.weekdays = weekdays;
    }

    @JsonValue
    public Set<WeekDays> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(Set<WeekDays> weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * The day names comma separated, the form variables.xml holds, e.g. "MONDAY,FRIDAY".
     */
    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (WeekDays day : weekdays) {
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(day.name());
        }
        return names.toString();
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtWeekDay.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
