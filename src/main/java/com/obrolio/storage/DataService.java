/*
 * Converts GnValue payloads between DataTypes and moves values between widgets, variables, string
 * resources and drawable ids. convertValue rewrites the caller's GnValue in place, switching first
 * on the target type and then on the source type. isConvertible answers for the same pairs, so a
 * caller can test before converting. Reads go through getValueFromTarget, which tries the exact
 * DatePicker and TimePicker classes first and then GnWidgetDataChanges, string resources or a
 * DtIBeacon; getValueForTarget first tries a ROWS-variable cell addressed as name(row)(column).
 * Writes go through setValueToTarget or setRowsToTarget, which reduce a DtRows payload to the
 * shape the target takes and then hand it over, fetching variables, files and strings from the
 * StorageHandler and StringResources singletons at call time.
 */
package com.obrolio.storage;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionHandler;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.logging.Logger;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DatabaseFiles;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.RowUtils;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.TimePicker;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Class encapsulating data manipulation (put data to widgets and variables, read data from targets, convert between data types).
 */
public class DataService {

    /**
     * Tag for every Logger.log call in this class. It is public and not final, so other code can
     * reassign it.
     */
    public static String logTag = "com.obrolio.storage.e";

    /**
     * Convert value to another DataType in place.
     *
     * @param targetDataType dataType to convert to.
     * @param value source gnValue containing any value type in gnValue.getValue().
     * @return value If conversion succeeded, gnValue will contain value in targetDataType; null if conversion failed.
     */
    public static GnValue convertValue(DataType targetDataType, GnValue value) {
        // Without a datatype neither the equals test below nor the source switches could run, so
        // the value is rejected as null before anything is changed.
        if (value.getDatatype() == null) {
            return null;
        }

        if (value.getDatatype().equals(targetDataType)) {
            // source data type is already targetDataType
            return value;
        }
        Double doubleNumber;

        // The outer switch picks the target type and each inner switch picks the source type.
        // Every branch writes the new datatype and payload into the caller's own GnValue, so any
        // other holder of that object sees the converted form afterwards.
        switch (targetDataType) {
            case TEXT:
                switch (value.getDatatype()) {
                    // A NUMBER without a payload is still relabelled TEXT and is returned with its
                    // null payload instead of failing.
                    case NUMBER:
                        value.setDatatype(DataType.TEXT);
                        if (value.getValue(DtNumber.class) == null) {
                            return value;
                        }
                        // The text is DtNumber.toString, so it follows whatever rendering that
                        // class gives the number.
                        value.setValue(new DtText(value.getValue(DtNumber.class).toString()));
                        break;
                    // COUNTER and STATUS likewise take their payload's toString as the text.
                    case COUNTER:
                        value.setDatatype(DataType.TEXT);
                        value.setValue(new DtText(value.getValue(DtCounter.class).toString()));
                        break;
                    case STATUS:
                        value.setDatatype(DataType.TEXT);
                        value.setValue(new DtText(value.getValue(DtStatus.class).toString()));
                        break;
                    case DATE:
                        value.setDatatype(DataType.TEXT);
                        // Date, time and datetime become the decimal string of their long, not a
                        // formatted date. For example, a DtDate holding 86400000 becomes the text
                        // "86400000".
                        value.setValue(new DtText("" + value.getValue(DtDate.class).getDate()));
                        break;
                    case TIME:
                        value.setDatatype(DataType.TEXT);
                        value.setValue(new DtText("" + value.getValue(DtTime.class).getTime()));
                        break;
                    case DATETIME:
                        value.setDatatype(DataType.TEXT);
                        value.setValue(new DtText("" + value.getValue(DtDateTime.class).getDateTime()));
                        break;
                    case GPS:
                        value.setDatatype(DataType.TEXT);
                        // GPS becomes "latitude,longitude" with no space, so 48.1 and 11.5 give
                        // "48.1,11.5". This is the comma form the GPS target splits when
                        // converting TEXT back.
                        value.setValue(new DtText(value.getValue(DtGps.class).getLatitude() + "," + value.getValue(DtGps.class).getLongitude()));
                        break;
                    case POINTER:
                        value.setDatatype(DataType.TEXT);
                        // A missing pointer becomes empty text, which then fails the instanceof
                        // test below and is returned as it is.
                        if (value.getValue() == null) {
                            value.setValue(new DtText(""));
                        }
                        if (value.getValue() instanceof DtPointer) {
                            try {
                                // isGetPointerValue chooses whether the pointer's display value or
                                // its id becomes the resulting text.
                                if (value.isGetPointerValue()) {
                                    String pointerValue = ((DtPointer) value.getValue()).getValueAsString();
                                    value.setValue(new DtText(pointerValue));
                                } else {
                                    String pointerId = ((DtPointer) value.getValue()).getId(); // get DtText ID of Pointer source value
                                    value.setValue(new DtText(pointerId));
                                }
                            } catch (Exception e) {
                                // Any failure while reading the pointer yields null, although the
                                // datatype has already been set to TEXT above.
                                Logger.log(Logger.LogGroup.ACTION, logTag, "Source value '" + value.getValue().toString() + "' is not DtPointer!");
                                return null;
                            }
                        }
                        break;
                }
                break;
            case NUMBER:
                switch (value.getDatatype()) {
                    case TEXT:
                        // Only text accepted by NumberUtils.isNumeric converts. Other text is
                        // returned unchanged and still typed TEXT, not null, so isConvertible is
                        // the way to tell the two outcomes apart.
                        if (value.getValue() instanceof DtText && NumberUtils.isNumeric(((DtText) value.getValue()).getText())) {
                            value.setDatatype(DataType.NUMBER);
                            doubleNumber = Double.valueOf(value.getValue(DtText.class).getText());
                            value.setValue(new DtNumber(doubleNumber));
                        }
                        break;
                    // The counter's long is widened to double. Longs beyond 2^53
                    // (9007199254740992) cannot all be held exactly and are rounded.
                    case COUNTER:
                        value.setDatatype(DataType.NUMBER);
                        doubleNumber = Double.valueOf(value.getValue(DtCounter.class).getLongNumber());
                        value.setValue(new DtNumber(doubleNumber));
                        break;
                    case DATE:
                        value.setDatatype(DataType.NUMBER);
                        // For date, time and datetime sources a missing payload becomes 0.0 rather
                        // than null, so an empty date turns into the number zero.
                        if (value.getValue(DtDate.class) != null) {
                            doubleNumber = Double.valueOf(value.getValue(DtDate.class).getDate());
                            value.setValue(new DtNumber(doubleNumber));
                        } else {
                            doubleNumber = 0.0;
                            value.setValue(new DtNumber(doubleNumber));
                        }
                        break;
                    case TIME:
                        value.setDatatype(DataType.NUMBER);
                        if (value.getValue(DtTime.class) != null) {
                            doubleNumber = Double.valueOf(value.getValue(DtTime.class).getTime());
                            value.setValue(new DtNumber(doubleNumber));
                        } else {
                            doubleNumber = 0.0;
                            value.setValue(new DtNumber(doubleNumber));
                        }
                        break;
                    case DATETIME:
                        value.setDatatype(DataType.NUMBER);
                        if (value.getValue(DtDateTime.class) != null) {
                            doubleNumber = Double.valueOf(value.getValue(DtDateTime.class).getDateTime());
                            value.setValue(new DtNumber(doubleNumber));
                        } else {
                            doubleNumber = 0.0;
                            value.setValue(new DtNumber(doubleNumber));
                        }
                        break;
                    case POINTER:
                        value.setDatatype(DataType.NUMBER);
                        // A null pointer payload becomes 0.0 and then fails the instanceof test,
                        // so no parse is tried.
                        if (value.getValue() == null) {
                            value.setValue(new DtNumber(0.0));
                        }
                        if (value.getValue() instanceof DtPointer) {
                            try {
                                if (value.isGetPointerValue()) {
                                    // A display value (or, below, an id) that is not a number
                                    // makes parseDouble throw. The catch then returns null with
                                    // the datatype already NUMBER.
                                    Double pointerValue = Double.parseDouble(((DtPointer) value.getValue()).getValueAsString()); // get pointer value
                                    value.setValue(new DtNumber(pointerValue));
                                } else {
                                    String pointerId = ((DtPointer) value.getValue()).getId(); // get ID of Pointer source value
                                    value.setValue(new DtNumber(Double.parseDouble(pointerId)));
                                }
                            } catch (Exception e) {
                                Logger.log(Logger.LogGroup.ACTION, logTag, "Source value '" + value.getValue().toString() + "' is not DtPointer!");
                                return null;
                            }
                        }
                        break;
                    case LONG:
                        // LONG is the only source in this target whose result gets a format
                        // string, "#", attached to the DtNumber.
                        double d = value.getValue(DtLong.class).getLongNumber();
                        DtNumber n = new DtNumber(d);
                        n.setFormat("#");
                        value.setDatatype(DataType.NUMBER);
                        value.setValue(n);
                        break;
                }
                break;
            case COUNTER:
                switch (value.getDatatype()) {
                    case TEXT:
                        // Same isNumeric gate as the NUMBER target: text it rejects stays TEXT and
                        // is returned unchanged.
                        if (value.getValue() instanceof DtText && NumberUtils.isNumeric(((DtText) value.getValue()).getText())) {
                            value.setDatatype(DataType.COUNTER);
                            Long longNumber = Long.valueOf(value.getValue(DtText.class).getText());
                            value.setValue(new DtCounter(longNumber));
                        }
                        break;
                    case NUMBER:
                        value.setDatatype(DataType.COUNTER);
                        // The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3;
                        // NaN becomes 0.
                        long longNumber = (long) value.getValue(DtNumber.class).getNumber();
                        value.setValue(new DtCounter(longNumber));
                        break;
                    case DATE:
                        value.setDatatype(DataType.COUNTER);
                        // longNumber was declared in the NUMBER case. A switch block is one scope,
                        // so later cases assign it without declaring it again; numberStart,
                        // longNumber2, longNumber3 and weekDay further down work the same way.
                        longNumber = value.getValue(DtDate.class).getDate();
                        value.setValue(new DtCounter(longNumber));
                        break;
                    case TIME:
                        value.setDatatype(DataType.COUNTER);
                        // TIME and DATETIME sources are copied as raw longs with no change.
                        longNumber = value.getValue(DtTime.class).getTime();
                        value.setValue(new DtCounter(longNumber));
                        break;
                    case DATETIME:
                        value.setDatatype(DataType.COUNTER);
                        longNumber = value.getValue(DtDateTime.class).getDateTime();
                        value.setValue(new DtCounter(longNumber));
                        break;
                }
                break;
            case STATUS:
                switch (value.getDatatype()) {
                    case TEXT:
                        value.setDatatype(DataType.STATUS);
                        // Boolean.parseBoolean gives true only for "true" in any letter case. Any
                        // other text, such as "yes" or "1", becomes false.
                        Boolean booleanStatus = Boolean.parseBoolean(value.getValue(DtText.class).getText());
                        value.setValue(new DtStatus(booleanStatus));
                        break;
                }
                break;
            case EMAIL:
                switch (value.getDatatype()) {
                    case TEXT:
                        // The whole text becomes a single EmailAddress with an empty name. It is
                        // read through DtText.toString, not through getText as in the other TEXT
                        // branches.
                        value.setDatatype(DataType.EMAIL);
                        DtEmail emails = new DtEmail();
                        EmailAddress email = new EmailAddress();
                        email.setEmail(value.getValue(DtText.class).toString());
                        email.setName("");
                        emails.getEmails().add(email);
                        value.setValue(emails);
                        break;
                }
                break;
            case DATE:
                switch (value.getDatatype()) {
                    case COUNTER:
                        value.setDatatype(DataType.DATE);
                        // Every source of the DATE target is passed through DateUtils.startOfDay
                        // with true before it is stored. The TIME and DATETIME targets below copy
                        // their longs without that step.
                        Long numberStart = DateUtils.startOfDay(value.getValue(DtCounter.class).getLongNumber(), true);
                        value.setValue(new DtDate(numberStart));
                        break;
                    case NUMBER:
                        value.setDatatype(DataType.DATE);
                        numberStart = DateUtils.startOfDay((long) value.getValue(DtNumber.class).getNumber(), true);
                        value.setValue(new DtDate(numberStart));
                        break;
                    case TIME:
                        value.setDatatype(DataType.DATE);
                        numberStart = DateUtils.startOfDay(value.getValue(DtTime.class).getTime(), true);
                        value.setValue(new DtDate(numberStart));
                        break;
                    case DATETIME:
                        value.setDatatype(DataType.DATE);
                        numberStart = DateUtils.startOfDay(value.getValue(DtDateTime.class).getDateTime(), true);
                        value.setValue(new DtDate(numberStart));
                        break;
                    case TEXT:
                        if (value.getValue() instanceof DtText && NumberUtils.isNumeric(((DtText) value.getValue()).getText())) {
                            value.setDatatype(DataType.DATE);
                            // Numeric text is parsed with Long.valueOf and then goes through the
                            // same startOfDay call as the other sources.
                            numberStart = Long.valueOf(value.getValue(DtText.class).getText());
                            numberStart = DateUtils.startOfDay(numberStart, true);
                            value.setValue(new DtDate(numberStart));
                        }
                        break;
                    case LONG:
                        value.setDatatype(DataType.DATE);
                        numberStart = DateUtils.startOfDay(value.getValue(DtLong.class).getLongNumber(), true);
                        value.setValue(new DtDate(numberStart));
                        break;
                }
                break;
            case TIME:
                switch (value.getDatatype()) {
                    case NUMBER:
                        value.setDatatype(DataType.TIME);
                        // The double is cast to long, dropping any fraction, so 1000.9 becomes
                        // 1000.
                        Long longNumber2 = (long) value.getValue(DtNumber.class).getNumber();
                        value.setValue(new DtTime(longNumber2));
                        break;
                    case COUNTER:
                        value.setDatatype(DataType.TIME);
                        longNumber2 = value.getValue(DtCounter.class).getLongNumber();
                        value.setValue(new DtTime(longNumber2));
                        break;
                    case DATE:
                        value.setDatatype(DataType.TIME);
                        // DATE to TIME copies the date's long unchanged; no time-of-day extraction
                        // is done here.
                        longNumber2 = value.getValue(DtDate.class).getDate();
                        value.setValue(new DtTime(longNumber2));
                        break;
                    case DATETIME:
                        value.setDatatype(DataType.TIME);
                        longNumber2 = value.getValue(DtDateTime.class).getDateTime();
                        value.setValue(new DtTime(longNumber2));
                        break;
                    case TEXT:
                        if (value.getValue() instanceof DtText && NumberUtils.isNumeric(((DtText) value.getValue()).getText())) {
                            value.setDatatype(DataType.TIME);
                            longNumber2 = Long.valueOf(value.getValue(DtText.class).getText());
                            value.setValue(new DtTime(longNumber2));
                        }
                        break;
                }
                break;
            case DATETIME:
                switch (value.getDatatype()) {
                    case NUMBER:
                        value.setDatatype(DataType.DATETIME);
                        // NUMBER is truncated to a long here in the same way as for the TIME
                        // target.
                        Long longNumber3 = (long) value.getValue(DtNumber.class).getNumber();
                        value.setValue(new DtDateTime(longNumber3));
                        break;
                    case COUNTER:
                        value.setDatatype(DataType.DATETIME);
                        longNumber3 = value.getValue(DtCounter.class).getLongNumber();
                        value.setValue(new DtDateTime(longNumber3));
                        break;
                    case DATE:
                        value.setDatatype(DataType.DATETIME);
                        longNumber3 = value.getValue(DtDate.class).getDate();
                        value.setValue(new DtDateTime(longNumber3));
                        break;
                    case TIME:
                        value.setDatatype(DataType.DATETIME);
                        longNumber3 = value.getValue(DtTime.class).getTime();
                        value.setValue(new DtDateTime(longNumber3));
                        break;
                    case TEXT:
                        if (value.getValue() instanceof DtText && NumberUtils.isNumeric(((DtText) value.getValue()).getText())) {
                            value.setDatatype(DataType.DATETIME);
                            longNumber3 = Long.valueOf(value.getValue(DtText.class).getText());
                            value.setValue(new DtDateTime(longNumber3));
                        }
                        break;
                }
                break;
            case WEEKDAY:
                switch (value.getDatatype()) {
                    case DATETIME:
                        value.setDatatype(DataType.WEEKDAY);
                        // The set holds exactly one day: the one DateUtils.weekDayOf returns for
                        // the source long.
                        DtWeekDay.WeekDays weekDay = DateUtils.weekDayOf(value.getValue(DtDateTime.class).getDateTime());
                        EnumSet weekDays = EnumSet.of(weekDay);
                        value.setValue(new DtWeekDay(weekDays));
                        break;
                    case DATE:
                        value.setDatatype(DataType.WEEKDAY);
                        weekDay = DateUtils.weekDayOf(value.getValue(DtDate.class).getDate());
                        weekDays = EnumSet.of(weekDay);
                        value.setValue(new DtWeekDay(weekDays));
                        break;
                }
                break;
            case GPS:
                switch (value.getDatatype()) {
                    case TEXT:
                        value.setDatatype(DataType.GPS);
                        // split(",") must give exactly two parts. "48.1, 11.5" gives two parts
                        // that parse after trim, while "48.1" or "1,2,3" return null; the datatype
                        // is already GPS when that happens.
                        String[] coordinates = value.getValue(DtText.class).getText().split(",");
                        if (coordinates.length != 2) {
                            return null;
                        }

                        double latitude;
                        double longitude;
                        try {
                            latitude = Double.parseDouble(coordinates[0].trim());
                            longitude = Double.parseDouble(coordinates[1].trim());
                        } catch (Exception e) {
                            // A part that is not a number prints the stack trace and gives null,
                            // with the datatype left as GPS.
                            e.printStackTrace();
                            return null;
                        }

                        DtGps gpsValue = new DtGps();
                        gpsValue.setLatitude(latitude);
                        gpsValue.setLongitude(longitude);
                        value.setValue(gpsValue);
                        break;
                }
                break;
            case LONG:
                switch (value.getDatatype()) {
                    case NUMBER:
                        value.setDatatype(DataType.LONG);
                        if (value.getValue(DtNumber.class) != null) {
                            // longValue truncates like a cast, so 7.8 becomes 7 and -7.8 becomes
                            // -7.
                            Long l = Double.valueOf(value.getValue(DtNumber.class).getNumber()).longValue();
                            value.setValue(new DtLong(l));
                        } else {
                            // A NUMBER, DATE or DATETIME without a payload becomes a LONG with a
                            // null payload, not a null result.
                            value.setValue(null);
                        }
                        break;
                    case DATE:
                        value.setDatatype(DataType.LONG);
                        if(value.getValue(DtDate.class) != null) {
                            Long l = value.getValue(DtDate.class).getDate();
                            value.setValue(new DtLong(l));
                        } else {
                            value.setValue(null);
                        }
                        break;
                    case DATETIME:
                        value.setDatatype(DataType.LONG);
                        try {
                            if(value.getValue(DtDateTime.class) != null) {
                                Long l = value.getValue(DtDateTime.class).getDateTime();
                                value.setValue(new DtLong(l));
                            } else {
                                value.setValue(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case AUDIO:
                switch (value.getDatatype()) {
                    case ROWS:
                        // The cast takes the payload to be DtRows, as the ROWS datatype implies.
                        // The media comes from the first row's first map entry, whichever one the
                        // map's iterator yields first, so for a row with several columns the
                        // chosen cell depends on the map implementation.
                        DtRows rows = (DtRows) value.getValue();
                        DtMedia dtM = null;
                        // Null or empty rows leave dtM null, so the result is an AUDIO value with
                        // no payload rather than null.
                        if (rows != null && !rows.getRows().isEmpty()) {
                            Map<String, GnValue> gnMap = rows.getRows().get(0);
                            Map.Entry<String, GnValue> gnValue = gnMap.entrySet().iterator().next();
                            dtM = (DtMedia) gnValue.getValue().getValue();
                        }
                        value.setDatatype(DataType.AUDIO); // zero or first file
                        value.setValue(dtM);
                        break;
                }
                break;
            case ROWS:
                switch (value.getDatatype()) {
                    case PICTURES:
                    case VIDEO:
                    case AUDIO:
                    case DOCUMENTS:
                    case SIGNATURES:
                        // mediaCell is created from value while value still has its media
                        // datatype; it becomes the only cell of the new row.
                        GnValue mediaCell = new GnValue(value);
                        value.setDatatype(DataType.ROWS);
                        if(value.getValue() == null) {
                            value.setValue(null);
                        } else {
                            DtRows rows = new DtRows();
                            Map<String, GnValue> singleRow = new HashMap<>();
                            // The cell is keyed by the value's column id, so column "photo" gives
                            // the single row {photo=mediaCell}.
                            singleRow.put(value.getColumn_Id(), mediaCell);
                            rows.addRows(Collections.singletonList(singleRow));
                            value.setValue(rows);
                        }
                        break;
                }
                break;
            case POINTER:
                switch (value.getDatatype()) {
                    case NUMBER:
                    case DATE:
                    case DATETIME:
                    case TEXT:
                    case ENUM:
                        value.setDatatype(DataType.POINTER);
                        // For these sources the payload's toString() becomes the pointer
                        // value, so the payload must not be null. The pointer id is the containing
                        // row id, which isConvertible requires to be set.
                        DtPointer pointerValue = new DtPointer();
                        pointerValue.setId(value.getContainingRow_Id());
                        pointerValue.setValue(value.getValue().toString());
                        value.setValue(pointerValue);
                        break;
                    case EMAIL:
                    case PHONENUMBERS:
                        // EMAIL and PHONENUMBERS keep the payload object itself as the pointer
                        // value, not its string form. The id is again the containing row id.
                        value.setDatatype(DataType.POINTER);
                        DtPointer pointerValue2 = new DtPointer();
                        pointerValue2.setId(value.getContainingRow_Id());
                        pointerValue2.setValue(value.getValue());
                        value.setValue(pointerValue2);
                        break;
                }
                break;
        }
        // Pairs missing from the switches also reach this line with value untouched, so a non-null
        // result alone does not prove that a conversion happened.
        return value;
    }

    /**
     * Return true if value can be converted to DtType - targetDataType. Call convertValue to convert value containing source value into value containing targetDataType.
     *
     * @param targetDataType data type to convert to.
     * @param value          value to convert.
     */
    public static boolean isConvertible(DataType targetDataType, GnValue value) {
        // Same null guard as convertValue, but answered with false.
        if (value.getDatatype() == null) {
            return false;
        }
        // as in convertValue, the same datatype needs no conversion
        if (value.getDatatype().equals(targetDataType)) {
            return true;
        }
        // cases are target DataTypes; each case lists the sources its case in convertValue
        // converts, and any other source is not convertible
        switch (targetDataType) {
            case TEXT:
                switch (value.getDatatype()) {
                    case NUMBER:
                    case COUNTER:
                    case STATUS:
                    case DATE:
                    case TIME:
                    case DATETIME:
                    case GPS:
                    case POINTER:
                        return true;
                }
                return false;
            case NUMBER:
                switch (value.getDatatype()) {
                    case TEXT:
                        // Mirrors the isNumeric test that convertValue makes before parsing TEXT.
                        return isNumericText(value);
                    case POINTER:
                        // Runs the same parse that convertValue does on the pointer's display
                        // value or id and reports whether it succeeded. The exception is printed
                        // and swallowed.
                        try {
                            Double.parseDouble(value.isGetPointerValue() ? value.getValue(DtPointer.class).getValueAsString() : value.getValue(DtPointer.class).getId());
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    case COUNTER:
                    case DATE:
                    case TIME:
                    case DATETIME:
                    case LONG:
                        return true;
                }
                return false;
            case COUNTER:
                switch (value.getDatatype()) {
                    case TEXT:
                        return isNumericText(value);
                    case NUMBER:
                    case DATE:
                    case TIME:
                    case DATETIME:
                        return true;
                }
                return false;
            case LONG:
                switch (value.getDatatype()) {
                    case NUMBER:
                    case DATE:
                    case DATETIME:
                        return true;
                }
                return false;
            case STATUS:
                switch (value.getDatatype()) {
                    case TEXT:
                        return true;
                }
                return false;
            case EMAIL:
                switch (value.getDatatype()) {
                    case TEXT:
                        return true;
                }
                return false;
            // ENUM is accepted as a source here and in convertValue's POINTER case. Each of these
            // sources needs a containing row id, which becomes the pointer's id.
            case POINTER:
                switch (value.getDatatype()) {
                    case NUMBER:
                    case DATE:
                    case DATETIME:
                    case EMAIL:
                    case PHONENUMBERS:
                    case ENUM:
                        return value.getContainingRow_Id() != null;
                    case TEXT:
                        // TEXT also needs a column id. "_id" or "$tableId" qualify on their own;
                        // any other column qualifies only with a containing row id.
                        if (value.getColumn_Id() != null && (value.getColumn_Id().equals("_id")
                                || value.getColumn_Id().equals("$tableId")
                                || value.getContainingRow_Id() != null)) {
                            return true;
                        }
                        Logger.log(Logger.LogGroup.ACTION, logTag, "TEXT can only be converted to POINTER if value originates from database");
                        return false;
                }
                return false;
            case DATETIME:
                switch (value.getDatatype()) {
                    case TEXT:
                        return isNumericText(value);
                    case NUMBER:
                    case COUNTER:
                    case DATE:
                    case TIME:
                        return true;
                }
                return false;
            case DATE:
                switch (value.getDatatype()) {
                    case TEXT:
                        return isNumericText(value);
                    case NUMBER:
                    case COUNTER:
                    case TIME:
                    case DATETIME:
                    case LONG:
                        return true;
                }
                return false;
            case TIME:
                switch (value.getDatatype()) {
                    case TEXT:
                        return isNumericText(value);
                    case NUMBER:
                    case COUNTER:
                    case DATE:
                    case DATETIME:
                        return true;
                }
                return false;
            case GPS:
                // Both parts are parsed before the count is checked. Text without a comma throws
                // on coordinates[1] and is caught as false, while "1,2,3" parses its first two
                // parts and then fails the length test.
                if (value.getDatatype() == DataType.TEXT && value.getValue() instanceof DtText) {
                    String[] coordinates = ((DtText) value.getValue()).getText().split(",");
                    try {
                        Double.parseDouble(coordinates[0].trim());
                        Double.parseDouble(coordinates[1].trim());
                        return coordinates.length == 2;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            case ROWS:
                switch (value.getDatatype()) {
                    case PICTURES:
                    case VIDEO:
                    case AUDIO:
                    case DOCUMENTS:
                    case SIGNATURES:
                        return true;
                }
                return false;
            // ROWS converts to AUDIO even when empty, since convertValue then yields an AUDIO
            // value with a null payload.
            case AUDIO:
                switch (value.getDatatype()) {
                    case ROWS:
                        return true;
                }
                return false;
            case WEEKDAY:
                switch (value.getDatatype()) {
                    case DATE:
                    case DATETIME:
                        return true;
                }
                // Sources other than DATE and DATETIME break out here and reach the final false.
                break;
            default:
                // Targets with no case above are never convertible.
                return false;
        }
        return false;
    }

    /**
     * True for a DtText payload whose text is numeric, as convertValue requires of TEXT sources.
     */
    private static boolean isNumericText(GnValue value) {
        // The instanceof test also rules out a null payload.
        return value.getValue() instanceof DtText && NumberUtils.isNumeric(((DtText) value.getValue()).getText());
    }

    /**
     * Stores the first file of value as the bitmap of the drawable named by target.
     * @param target drawable id, starting with "@drawable/".
     * @param value
     */
    public static void applyDrawable(Object target, GnValue value){
        // Any target that is not a "@drawable/" string is ignored without a message.
        if (target instanceof String && ((String) target).startsWith("@drawable/")) {
            String menuItemIconId = target.toString();
            // menuItemKey is the key under which DatabaseFiles.saveBitmap stores the image.
            String menuItemKey = StringResources.getInstance().getDrawablePath(menuItemIconId);
            // A path ending in "null" gets ".png" in its place, so "icons/homenull" becomes
            // "icons/home.png".
            if(menuItemKey.endsWith("null")){
                menuItemKey = menuItemKey.replace("null", ".png");
            }
            // The payload must be a non-empty DtMedia. Only the first file is used, read from the
            // value's containing row.
            if(value != null && value.getValue() instanceof DtMedia) {
                if(((DtMedia) value.getValue()).getMediaAddress().size() > 0) {
                    MediaAddress file = ((DtMedia) value.getValue()).getMediaAddress().get(0);
                    // The file is fetched from the current app's file service using the value's
                    // containing row id and the first file's media address. A null stream skips
                    // the save.
                    NamedInputStream isgn = StorageHandler.getInstance().createFileService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
                            .getFileById(value.getContainingRow_Id(), file.getMediaAddress());
                    if (isgn != null) {
                        try {
                            Drawable drawable = Drawable.createFromStream(isgn, isgn.getName());

                            // Only a BitmapDrawable can be saved; any other kind of drawable is
                            // decoded and then dropped.
                            if (drawable instanceof BitmapDrawable) {
                                DatabaseFiles.saveBitmap(menuItemKey, ((BitmapDrawable) drawable).getBitmap());
                            }
                        } catch (OutOfMemoryError e) {
                            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxErrorOutOfMemory") + isgn.getName());
                        } finally {
                            // closeQuietly runs on every path, including after an
                            // OutOfMemoryError, and swallows any failure to close.
                            IOUtils.closeQuietly(isgn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get value from widget.
     * @param object
     * @return
     */
    @Deprecated
    public static GnValue getValueFromWidget(Object object) {
        GnValue gnValue = new GnValue();
        if (object == null) {
            return null;
        }

        DatePicker datePickerSelected;

        // Dispatch is on the exact runtime class name, so a subclass of DatePicker or TimePicker
        // is not matched and gets null.
        switch (object.getClass().getName()) {
            case "android.widget.DatePicker":
                datePickerSelected = (DatePicker) object;
                // The "gn:dataType" tag picks the type. No tag gives DATETIME in the device zone,
                // the DATE value gives DATE on a GMT calendar, and any other tag is mapped by
                // DataType.getDataTypeByValue.
                String dataType = ArrayUtils.getTagValue("gn:dataType", datePickerSelected.getTag());
                Calendar calbig;
                if(dataType == null) {
                    calbig = new GregorianCalendar();
                    gnValue.setDatatype(DataType.DATETIME);
                } else {
                    if (dataType.equals(DataType.DATE.getValue())) {
                        calbig = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        gnValue.setDatatype(DataType.DATE);
                    } else {
                        calbig = new GregorianCalendar();
                        gnValue.setDatatype(DataType.getDataTypeByValue(dataType));
                    }
                }

                // Only year, month and day are set. Hour, minute, second and millisecond keep the
                // time at which the calendar was created unless they are cleared below, so a
                // DATETIME from the picker carries the current time of day.
                calbig.set(datePickerSelected.getYear(), datePickerSelected.getMonth(), datePickerSelected.getDayOfMonth());

                // The time fields are cleared only when the tag equals the literal "date".
                if(dataType != null && dataType.equals("date")) {
                    calbig.set(Calendar.HOUR_OF_DAY, 0);
                    calbig.set(Calendar.MINUTE, 0);
                    calbig.set(Calendar.SECOND, 0);
                    calbig.set(Calendar.MILLISECOND, 0);
                }

                // A tag that maps to any type other than DATE or DATETIME yields null, even though
                // the picker was read.
                switch (gnValue.getDatatype()) {
                    case DATE:
                        gnValue.setValue(new DtDate(calbig.getTimeInMillis()));
                        return gnValue;
                    case DATETIME:
                        gnValue.setValue(new DtDateTime(calbig.getTimeInMillis()));
                        return gnValue;
                }
                return null;

            case "com.obrolio.widgets.internal.TimePicker":
                gnValue.setDatatype(DataType.TIME);
                TimePicker timePicker = (TimePicker) object;
                // Year, month and day are fixed at 0, so only the picked hour and minute vary the
                // result. On one device 9:30 always gives the same millis, computed in the
                // device's default zone.
                Calendar cal = new GregorianCalendar(0, 0, 0, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                gnValue.setValue(new DtTime(cal.getTimeInMillis()));
                return gnValue;
        }
        return null;
    }

    /**
     * Set value to widget. Return true if done.
     * @param targetView
     * @param value
     * @return
     */
    @Deprecated
    public static boolean setValueToWidget(Object targetView, GnValue value) {

        String valueText;
        // Dispatch is again by exact class name. Unmatched targets return false, which
        // setValueToTarget takes as the cue to try setData.
        switch (targetView.getClass().getName()) {
            case "android.widget.ImageView":
                if (value == null) {
                    return false;
                }
                ImageView imageView = (ImageView) targetView;
                String id = null;
                // The image id is the last element of a list payload, a string payload, or the
                // first media address of a DtMedia. A payload of another kind, or a DtMedia
                // without addresses, makes the cast or get(0) throw; that is printed and leaves id
                // null.
                if (value.getValue() instanceof List) {
                    List<String> valueList = (List<String>) value.getValue();
                    id = valueList.get(valueList.size()-1);
                } else if (value.getValue() instanceof String) {
                    id = (String) value.getValue();
                } else {
                    try {
                        id = ((DtMedia) value.getValue()).getMediaAddress().get(0).getMediaAddress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The text "null" is treated like a missing id.
                if (id == null || id.equals("null")) {
                    Logger.log(Logger.LogGroup.ACTION, logTag, "ImageView: document that contains image ID is null");
                    return false;
                }

                // The id is first looked up as a stored file of the value's containing row. If no
                // stream comes back, the id is passed to BitmapUtils.loadBitmapFromFile instead.
                NamedInputStream isgn = StorageHandler.getInstance().createFileService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
                        .getFileById(value.getContainingRow_Id(), id);
                try {
                    if (isgn != null) {
                        Drawable drawable = Drawable.createFromStream(isgn, isgn.getName());
                        imageView.setImageDrawable(drawable);
                    } else {
                        BitmapDrawable drawable = new BitmapDrawable(StorageHandler.getInstance().getContext().getResources(), BitmapUtils.loadBitmapFromFile(id));
                        imageView.setImageDrawable(drawable);
                    }
                } catch (OutOfMemoryError e) {
                    // The dialog names the stream if one was opened, otherwise the id.
                    DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxErrorOutOfMemory") + (isgn != null ? isgn.getName() : id));
                    return false;
                } finally {
                    IOUtils.closeQuietly(isgn);
                }
                return true;

            case "android.widget.TextView":
                if (value == null) {
                    return false;
                }
                TextView labelTextView = (TextView) targetView;
                valueText = null;
                // Only TEXT, NUMBER, GPS, POINTER and PHONENUMBERS produce text. Any other
                // datatype leaves valueText null, so the method returns false and setValueToTarget
                // can fall back to setData.
                switch (value.getDatatype()) {
                    case TEXT:
                        valueText = value.getValue(DtText.class).getText();
                        break;
                    case NUMBER:
                        // String.valueOf on a double shows 5 as "5.0" and 10000000 as "1.0E7".
                        valueText = String.valueOf(value.getValue(DtNumber.class).getNumber());
                        break;
                    case GPS:
                        valueText = value.getValue(DtGps.class).getLatitude() + "," + value.getValue(DtGps.class).getLongitude();
                        break;
                    case POINTER:
                        valueText = value.getValue(DtPointer.class).getValueAsString();
                        break;
                    case PHONENUMBERS: // show the first phone number
                        // A missing payload or an empty list returns false and leaves the view's
                        // text as it was.
                        if (value.getValue() == null) {
                            return false;
                        }
                        List<PhoneNumber> phoneNumbers = value.getValue(DtPhoneNumbers.class).getPhoneNumbers();
                        if (phoneNumbers.size() == 0) {
                            return false;
                        }
                        String phoneNumber = phoneNumbers.get(0).getPhoneNumber();
                        valueText = phoneNumber;
                        break;
                }

                if (valueText != null) {
                    labelTextView.setText(valueText);
                    return true;
                }
                break;

            case "android.widget.DatePicker":
                // Starts at the current date in the device zone. A datatype not listed, or a
                // DATETIME without a payload, leaves that date in place, so the picker moves to
                // today and true is still returned.
                Calendar calendar = Calendar.getInstance();
                switch (value.getDatatype()) {
                    case DATE:
                        // DATE is read on a GMT calendar, the same zone getValueFromWidget uses to
                        // build DATE values, so a day stored at GMT midnight shows as that day.
                        calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        calendar.setTime(new Date(Long.valueOf(value.getValue(DtDate.class).getDate())));
                        break;
                    case TEXT:
                        // TEXT must hold a whole number of milliseconds; Long.valueOf rejects
                        // anything else with NumberFormatException.
                        calendar.setTime(new Date(Long.valueOf(value.getValue(DtText.class).getText())));
                        break;
                    case LONG:
                        calendar.setTime(new Date(Long.valueOf(String.valueOf(value.getValue(DtLong.class).getLongNumber()))));
                        break;
                    case DATETIME:
                        if (value.getValue(DtDateTime.class) != null) {
                            calendar.setTime(new Date(Long.valueOf(value.getValue(DtDateTime.class).getDateTime())));
                        } else {
                            Logger.log(Logger.LogGroup.ACTION, logTag, "DatePicker: long value is null!");
                        }
                        break;
                }

                Logger.log(Logger.LogGroup.ACTION, logTag, "DATEPICKER : " + ((DatePicker) targetView).getId() + " , value :" + calendar.get(Calendar.YEAR) + " , " + calendar.get(Calendar.MONTH) + " , " + calendar.get(Calendar.DAY_OF_MONTH));
                DatePicker datePicker = (DatePicker) targetView;
                // Calendar.MONTH is zero-based like the DatePicker's month, so the fields pass
                // through unchanged.
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                return true;

            case "com.obrolio.widgets.internal.TimePicker":
                String time;
                // The payload is turned into a string and parsed as milliseconds. A null payload
                // becomes "null" and returns false.
                if (value.getValue() instanceof String) {
                    time = (String) value.getValue();
                } else {
                    time = String.valueOf(value.getValue());
                }
                if (time != null && !time.equals("null")) {
                    Long millis = Long.valueOf(time);
                    // Hour and minute are read in the device's default time zone.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(millis));
                    Logger.log(Logger.LogGroup.ACTION, logTag, "TimePicker : " + ((TimePicker) targetView).getId() + " , value :" + cal.get(Calendar.HOUR_OF_DAY) + " , " + cal.get(Calendar.MINUTE));
                    ((TimePicker) targetView).setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                    ((TimePicker) targetView).setCurrentMinute(cal.get(Calendar.MINUTE));
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * Set rows value to collection target.
     */
    public static void setRowsToTarget(Object target, GnValue sourceValue) {
        // Only a DtRows payload is reshaped; any other payload goes to the target as it is.
        if (sourceValue.getValue() != null && sourceValue.getValue() instanceof DtRows) {
            DtRows rows = sourceValue.getValue(DtRows.class);
            if (target instanceof GnListView || target instanceof GnExpandableListView || target instanceof GnTableView || target instanceof GnDropDown || target instanceof GnAutoCompleteTextView) {
                // collection widgets receive the whole rows
                sourceValue.setDatatype(DataType.ROWS);
                sourceValue.setValue(rows);
            } else {
                // A Variable takes one of three shapes, chosen by its type. ROWSCOLUMN collects
                // one column over all rows, ROWS keeps the rows, and any other type gets the first
                // row's cell.
                if (target instanceof Variable) {
                    Variable targetVariable = (Variable) target;
                    if (targetVariable.getType() == DataType.ROWSCOLUMN) {
                        DtRowsColumn rowsColumn = new DtRowsColumn();
                        if (targetVariable.getColumnType() == null) {
                            // rows -> rowsColumn variable, but targetVariable.getColumnType() == null => variable still has no column type. Set all columns to targetVariableRowsColumn.
                            for (int i = 0; i < rows.getRows().size(); i++) {
                                // Each row's cell under the value's column id is passed to new
                                // GnValue, even for a row that has no such column.
                                rowsColumn.getRowsColumn().add(new GnValue(rows.getRows().get(i).get(sourceValue.getColumn_Id())));
                            }
                        } else {
                            switch (targetVariable.getColumnType()) {
                                case NUMBER:
                                case TEXT:
                                case POINTER:
                                    // rows -> rowcolumn of a typed column. Only values of the column type are added
                                    for (int i = 0; i < rows.getRows().size(); i++) {
                                        GnValue gnValue = rows.getRows().get(i).get(sourceValue.getColumn_Id());
                                        // A cell whose datatype differs from the column type is
                                        // logged and skipped, so the result can hold fewer entries
                                        // than there are rows. For example, rows holding TEXT,
                                        // NUMBER, TEXT for a TEXT column give two entries.
                                        if (targetVariable.getColumnType() == gnValue.getDatatype()) {
                                            rowsColumn.getRowsColumn().add(new GnValue(gnValue));
                                        } else {
                                            Logger.log(Logger.LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + gnValue.getDatatype() + ") is trying to be stored in rowsColumn (" + targetVariable.getColumnType() + ") variable!");
                                        }
                                    }
                                    break;
                                case ASSIGNMENT:
                                    // rows -> rowcolumn of type: ASSIGNMENT, adds the names of the assignments
                                    for (int i = 0; i < rows.getRows().size(); i++) {
                                        if (rows.getRows().get(i).get(sourceValue.getColumn_Id()) != null) {
                                            DtAssignment assignments = new DtAssignment();
                                            // The cell's payload is treated as a collection of
                                            // maps. Each non-null map adds its "name" entry as
                                            // text, so assignments named A and B add two entries.
                                            assignments.addAll((Collection) rows.getRows().get(i).get(sourceValue.getColumn_Id()).getValue());
                                            for (HashMap<String, Object> pair : assignments) {
                                                if (pair != null) {
                                                    GnValue gnValue = new GnValue(new DtText(pair.get("name").toString()));
                                                    rowsColumn.getRowsColumn().add(gnValue);
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        // Other column types add nothing, so the variable then receives an empty
                        // ROWSCOLUMN.
                        sourceValue.setDatatype(DataType.ROWSCOLUMN);
                        sourceValue.setValue(rowsColumn);
                    } else if (targetVariable.getType() == DataType.ROWS) {
                        sourceValue.setValue(rows);// rows variable
                    } else {
                        // sourceValue is rebound to the first row's cell found by
                        // RowUtils.getValueByKey, so the caller's own GnValue keeps its DtRows
                        // here. The rows must not be empty, because get(0) is read without a
                        // check.
                        GnValue gnValue = RowUtils.getValueByKey(rows.getRows().get(0), sourceValue.getColumn_Id());
                        sourceValue = gnValue;// variable of normal type (TEXT, NUMBER...)
                    }
                } else {
                    // Targets that are neither collection widgets nor variables also get the first
                    // row's cell.
                    GnValue gnValue = RowUtils.getValueByKey(rows.getRows().get(0), sourceValue.getColumn_Id());
                    sourceValue = gnValue;
                }
            }
        }
        // Collection widgets get updateData. A string starting with ResourceKeys.VARIABLE_PREFIX
        // names a variable that is updated the same way, and any other target receives nothing.
        if(target instanceof GnCollectionWidgetDataChanges) {
            ((GnCollectionWidgetDataChanges) target).updateData(sourceValue);
        } else if (target instanceof String && ((String) target).startsWith(ResourceKeys.VARIABLE_PREFIX)) {
            String targetId = target.toString();
            // replace removes the prefix wherever it occurs in the id, and the rest is the key
            // into StorageHandler's variables map.
            Variable variable = StorageHandler.getInstance().getVariables().get(targetId.replace(ResourceKeys.VARIABLE_PREFIX, ""));
            ((GnCollectionWidgetDataChanges) variable).updateData(sourceValue);
        }
    }

    /**
     * Related methods: getValueFromWidget, setValueToWidget
     * Set value to target.
     */
    public static void setValueToTarget(Object target, GnValue sourceValue) {
        // A null value is logged and dropped, so passing null never clears a target.
        if (sourceValue == null) {
            Logger.log(Logger.LogGroup.ACTION, logTag, "DataService.setValueToTarget: GnValue is NULL!");
            return;
        }
        // The DtRows reshaping here matches setRowsToTarget step for step; only the delivery at
        // the end differs.
        if (sourceValue.getValue() != null && sourceValue.getValue() instanceof DtRows) {
            DtRows rows = sourceValue.getValue(DtRows.class);
            // For collection widgets the caller's GnValue is relabelled ROWS, whatever datatype it
            // had before.
            if (target instanceof GnListView || target instanceof GnExpandableListView || target instanceof GnTableView || target instanceof GnDropDown || target instanceof GnAutoCompleteTextView) {
                // collection widgets receive the whole rows
                sourceValue.setDatatype(DataType.ROWS);
                sourceValue.setValue(rows);
            } else {
                if (target instanceof Variable) {
                    Variable targetVariable = (Variable) target;
                    // For a ROWSCOLUMN variable the caller's own GnValue is rewritten to
                    // ROWSCOLUMN, so it keeps that form after this method returns.
                    if (targetVariable.getType() == DataType.ROWSCOLUMN) {
                        DtRowsColumn rowsColumn = new DtRowsColumn();
                        if (targetVariable.getColumnType() == null) {
                            // rows -> rowsColumn variable, but targetVariable.getColumnType() == null => variable still has no column type. Set all columns to targetVariableRowsColumn.
                            for (int i = 0; i < rows.getRows().size(); i++) {
                                rowsColumn.getRowsColumn().add(new GnValue(rows.getRows().get(i).get(sourceValue.getColumn_Id())));
                            }
                        } else {
                            switch (targetVariable.getColumnType()) {
                                case NUMBER:
                                case TEXT:
                                case POINTER:
                                    // rows -> rowcolumn of a typed column. Only values of the column type are added
                                    for (int i = 0; i < rows.getRows().size(); i++) {
                                        GnValue gnValue = rows.getRows().get(i).get(sourceValue.getColumn_Id());
                                        if (targetVariable.getColumnType() == gnValue.getDatatype()) {
                                            rowsColumn.getRowsColumn().add(new GnValue(gnValue));
                                        } else {
                                            Logger.log(Logger.LogGroup.EXCEPTION, logTag, "setValueToTarget: Wrong dataType (" + gnValue.getDatatype() + ") is trying to be stored in rowsColumn (" + targetVariable.getColumnType() + ") variable!");
                                        }
                                    }
                                    break;
                                case ASSIGNMENT:
                                    // rows -> rowcolumn of type: ASSIGNMENT, adds the names of the assignments
                                    for (int i = 0; i < rows.getRows().size(); i++) {
                                        if (rows.getRows().get(i).get(sourceValue.getColumn_Id()) != null) {
                                            DtAssignment assignments = new DtAssignment();
                                            assignments.addAll((Collection) rows.getRows().get(i).get(sourceValue.getColumn_Id()).getValue());
                                            for (HashMap<String, Object> pair : assignments) {
                                                if (pair != null) {
                                                    GnValue gnValue = new GnValue(new DtText(pair.get("name").toString()));
                                                    rowsColumn.getRowsColumn().add(gnValue);
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        sourceValue.setDatatype(DataType.ROWSCOLUMN);
                        sourceValue.setValue(rowsColumn);
                    } else if (targetVariable.getType() == DataType.ROWS) {
                        // For a ROWS variable only the payload is set again; the datatype is left
                        // as the caller gave it.
                        sourceValue.setValue(rows);// rows variable
                    } else {
                        // Only the local sourceValue is rebound to the cell; the caller's object
                        // still holds the rows.
                        GnValue gnValue = RowUtils.getValueByKey(rows.getRows().get(0), sourceValue.getColumn_Id());
                        sourceValue = gnValue;// variable of normal type (TEXT, NUMBER...)
                    }
                } else {
                    GnValue gnValue = RowUtils.getValueByKey(rows.getRows().get(0), sourceValue.getColumn_Id());
                    sourceValue = gnValue;
                }
            }
        }
        // A View goes through setValueToWidget first. Only when that returns false does a
        // GnWidgetDataChanges view get setData, so a view handled there is not also given setData.
        if (target instanceof View) {
            if (!setValueToWidget(target, sourceValue)) {
                if(target instanceof GnWidgetDataChanges){
                    ((GnWidgetDataChanges) target).setData(sourceValue);
                }
            }
        } else if(target instanceof Variable) {
            ((GnWidgetDataChanges) target).setData(sourceValue);
        } else if (target instanceof String) {
            // A string target is either a "@drawable/" id, passed to applyDrawable, or a variable
            // id resolved by name. Other strings are ignored.
            String targetId = (String) target;
            if(targetId.startsWith("@drawable/")){
                applyDrawable(target, sourceValue);
            } else if (targetId.startsWith(ResourceKeys.VARIABLE_PREFIX)) {
                // The variable must exist, because setData is called on it without a null check.
                Variable variable = StorageHandler.getInstance().getVariables().get(target.toString().replace(ResourceKeys.VARIABLE_PREFIX, ""));
                variable.setData(sourceValue);
            }
        }
    }

    /**
     * Get value from target
     *
     * @param target target object - target can be any widget inherited from View, target ID (for example: "@+id/textEdit1") or variable (for example "@variable/Variable1") object.
     * @return gnValue value object - representation of any widget, variable, target value, ...
     */
    public static GnValue getValueFromTarget(Object target) {
        // getValueFromWidget returns non-null only for exact DatePicker and TimePicker instances,
        // so every other target reaches the branches below with gnValue null.
        GnValue gnValue = getValueFromWidget(target); // First, try to get value from Widget.
        DataType targetDataType;
        // A GnWidgetDataChanges target, whether widget or variable, answers with its own getData.
        if (gnValue == null && target instanceof GnWidgetDataChanges) {
            return ((GnWidgetDataChanges) target).getData();
        } else if (gnValue == null && target instanceof String && ((String) target).startsWith(ResourceKeys.STRING_PREFIX)) {
            gnValue = new GnValue();
            targetDataType = DataType.TEXT; // Target GnValue dataType
            gnValue.setDatatype(targetDataType);
            gnValue.setValue(new DtText(StringResources.getInstance().getString((String) target)));
        } else if (target instanceof String) {
            boolean valid = false;
            String targetId = (String) target;
            if(targetId.startsWith("@+id/")) {
                valid = true;
            }
            if(targetId.startsWith("@variable")) {
                valid = true;
            }
            if(!valid) {
                DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxInvalidValueTarget") + target, false, true);
            }
        } else if(target instanceof DtIBeacon) {
            gnValue = new GnValue();
            gnValue.setDatatype(DataType.IBEACON);
            gnValue.setValue(target);
        }
        // Null comes back for a null target, for unhandled object types, and for strings other
        // than STRING_PREFIX ids.
        return gnValue;
    }

    /**
     * Resolves a target name from an action view. An id in the form name(row)(column) is first
     * tried as a cell of a ROWS variable; if that gives null, the name is passed to
     * ActionHandler.findTarget and read through getValueFromTarget. A cell that exists but holds
     * null therefore also falls through to that lookup.
     */
    public static GnValue getValueForTarget(String targetName, View view) {
        GnValue gnValue = null;
        gnValue = getRowValue(targetName, view);
        if(gnValue == null) {
            Object target = ActionHandler.findTarget(view, targetName);
            gnValue = getValueFromTarget(target);
        }
        return gnValue;
    }

    /**
     * Turns a format string into text. If it contains the variable prefix, the whole trimmed
     * string minus the prefix is taken as a variable name, and a missing variable, a non-TEXT
     * variable or one without data gives null. A string-resource id is looked up, and any other
     * string is returned unchanged.
     */
    public static String resolveText(String format) {
        if(format.contains(ResourceKeys.VARIABLE_PREFIX)) {
            Variable variable = StorageHandler.getInstance().getVariables().get(format.trim().replace(ResourceKeys.VARIABLE_PREFIX, ""));
            if(variable != null && variable.getType() == DataType.TEXT && variable.getData() != null && variable.getData().getValue() != null) {
                GnValue gnValue = getValueFromTarget(variable);
                try {
                    // The payload's toString is first parsed as JSON into a DtText with the shared
                    // objectMapper. On IOException the payload's own getText is used instead.
                    format = ObrolioLauncherApplication.objectMapper.readValue(gnValue.getValue().toString(), DtText.class).getText();
                } catch (IOException e) {
                    format = gnValue.getValue(DtText.class).getText().toString();
                }
            } else {
                format = null;
            }
        } else if(format.trim().startsWith(ResourceKeys.STRING_PREFIX)) {
            // getValueFromTarget returns a TEXT value for STRING_PREFIX strings, so the DtText
            // read here matches what it produces.
            format = getValueFromTarget(format.trim()).getValue(DtText.class).getText();
        }
        return format;
    }

    /**
     * Parses the row index from the first bracket pair, so "rows(2)(name)" gives 2. If that text
     * is not an integer, it is passed to ActionHandler.findTarget as a target name (for example
     * idx in "rows(idx)(name)"), and that target's data is parsed as the index. Any failure leaves
     * -1.
     */
    public static int getRowIndexFromTargetId(View view, String targetWidgetId) {
        int rowIndex = -1;
        try {
            rowIndex = Integer.parseInt(targetWidgetId.substring(targetWidgetId.indexOf("(") + 1, targetWidgetId.indexOf(")")));
        } catch (Exception ex) {
            try {
                Object indexTarget = ActionHandler.findTarget(view, targetWidgetId.substring(targetWidgetId.indexOf("(") + 1, targetWidgetId.indexOf(")")));
                if(indexTarget instanceof GnWidgetDataChanges) {
                    // valueToString must give a plain integer such as "3"; "3.0" fails parseInt
                    // and leaves -1.
                    rowIndex = Integer.parseInt(((GnWidgetDataChanges) indexTarget).getData().valueToString());
                }
            } catch (Exception e) {
                // rowIndex = -1 but still without valid index value
                Logger.log(Logger.LogGroup.OTHER, logTag, "getRowIndexFromTargetId, no index found, targetWidgetId: " + targetWidgetId);
            }
        }
        return rowIndex;
    }

    /**
     * Returns a cell of a ROWS variable addressed as target(rowIndex)(columnId).
     *
     * @param targetWidgetId target id with row index and column id in brackets
     * @param view action view used to find the target
     * @return cell value, or null if the target is not such a ROWS variable
     */
    private static GnValue getRowValue(String targetWidgetId, View view) {
        // Only ids with a ")(" pair, as in "rows(0)(name)", are treated as cell addresses; all
        // others return null at once.
        if (targetWidgetId.contains(")(") && targetWidgetId.contains("(") && targetWidgetId.contains(")")) {
            int rowIndex = getRowIndexFromTargetId(view, targetWidgetId);
            // The column id is the text inside the last bracket pair, which is "name" in
            // "rows(0)(name)".
            String columnId = targetWidgetId.substring(targetWidgetId.lastIndexOf("(") + 1, targetWidgetId.lastIndexOf(")"));
            // The full id, brackets included, goes to findTarget, and only a Variable result is
            // used.
            Object target = ActionHandler.findTarget(view, targetWidgetId);
            if(target instanceof Variable) {
                Variable variable = (Variable) target;
                if(variable.getType() == DataType.ROWS) {
                    // An empty ROWS variable gives null, and so do a row index outside the rows
                    // and any target that is not a ROWS variable.
                    if(variable.getData() == null || variable.getData().getValue() == null) {
                        return null;
                    }
                    if (rowIndex < 0 || rowIndex >= ((DtRows) variable.getData().getValue()).getRows().size()) {
                        return null;
                    }
                    // The cell is returned as stored in the row map, not copied, so changing it
                    // changes the variable's data. A column missing from the row gives null.
                    return ((DtRows) variable.getData().getValue()).getRows().get(rowIndex).get(columnId);
                }
            }
        }
        return null;
    }
}
