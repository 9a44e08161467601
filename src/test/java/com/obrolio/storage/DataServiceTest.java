/*
 * Robolectric tests of DataService's conversions between widgets and typed GnValues in the "form"
 * test app. The main pattern reads a widget with getValueFromTarget, converts the value to a
 * storage type and back with convertValue, resets the widget, writes the result with
 * setValueToTarget and checks that the original shows again. Other checks cover phone numbers,
 * media, rows feeding a list and a drop-down with pointer values, and widget values saved to
 * variables that StorageHandler reads back.
 */
package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnEmail;
import com.obrolio.widgets.internal.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    /**
     * Builds a GnValue holding the payload together with its DataType and the row id and column it
     * belongs to; rowId is null for the whole-table rows handed to list widgets.
     */
    private static GnValue value(DataType type, Object payload, String rowId, String column) {
        GnValue value = new GnValue(payload);
        value.setDatatype(type);
        value.setContainingRow_Id(rowId);
        value.setColumn_Id(column);
        return value;
    }

    /** Read from a widget, converted to the stored type and back, shown again in the widget. */
    private static GnValue roundTrip(Object widget, DataType stored) {
        GnValue read = DataService.getValueFromTarget(widget);
        DataType type = read.getDatatype();
        // The read value's own type is kept first; the value, wrapped in a new GnValue, is
        // converted to the stored type and then back to that kept type, so "7.25" goes to TEXT and
        // back and must still read 7.25.
        return DataService.convertValue(type, DataService.convertValue(stored, new GnValue(read)));
    }

    @Test
    public void valuesOfEachTypeRoundTripFromWidgetsThroughStoredFormsBackToWidgets() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        GnEditText amount = TestSupport.view(activity, "amount");
        amount.getEditText().setText("7.25");
        GnValue number = roundTrip(amount, DataType.TEXT);
        // The field is emptied before writing back, so the assertion can only pass through
        // setValueToTarget.
        amount.getEditText().setText("");
        DataService.setValueToTarget(amount, number);
        assertEquals("7.25", amount.getText());

        DatePicker day = TestSupport.view(activity, "day");
        // DatePicker months are zero-based; the date goes through NUMBER and back, and the picker
        // is moved to another date before the write so the check proves the restore.
        day.updateDate(2024, 1, 29);
        GnValue date = roundTrip(day, DataType.NUMBER);
        day.updateDate(2000, 0, 1);
        DataService.setValueToTarget(day, date);
        assertEquals(Arrays.asList(2024, 1, 29), Arrays.asList(day.getYear(), day.getMonth(), day.getDayOfMonth()));

        GnDateTimePicker moment = TestSupport.view(activity, "moment");
        moment.setValue(1700050245000L);
        // The millisecond timestamp goes to TEXT and back and must return exactly after the picker
        // has been set to zero.
        GnValue dateTime = roundTrip(moment, DataType.TEXT);
        moment.setValue(0);
        DataService.setValueToTarget(moment, dateTime);
        assertEquals(1700050245000L, ((DtDateTime) moment.getData().getValue()).getDateTime());

        // The time part is the internal TimePicker found by R.id.dpTime inside the
        // GnDateTimePicker, and it round-trips on its own as hour and minute.
        TimePicker time = moment.findViewById(R.id.dpTime);
        time.setCurrentHour(14);
        time.setCurrentMinute(35);
        GnValue timeValue = roundTrip(time, DataType.TEXT);
        time.setCurrentHour(0);
        time.setCurrentMinute(0);
        DataService.setValueToTarget(time, timeValue);
        assertEquals(Arrays.asList(14, 35), Arrays.asList(time.getCurrentHour(), time.getCurrentMinute()));

        GnEditText name = TestSupport.view(activity, "name");
        name.getEditText().setText("anna@example.org");
        GnEmail mail = TestSupport.view(activity, "mail");
        // Text read from a plain edit field is converted to EMAIL and written to the email widget;
        // the text is then read back from the widget's data with an empty default.
        DataService.setValueToTarget(mail, DataService.convertValue(DataType.EMAIL, DataService.getValueFromTarget(name)));
        assertEquals("anna@example.org", GnValue.getTextValueFromGnValue(mail.getData(), "", null));

        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.setPhoneNumber("+49301234567");
        DtPhoneNumbers phoneNumbers = new DtPhoneNumbers();
        phoneNumbers.getPhoneNumbers().add(phoneNumber);
        TextView phone = TestSupport.view(activity, "phone");
        // A PHONENUMBERS value holding one number shows in a plain TextView as that number's text.
        DataService.setValueToTarget(phone, value(DataType.PHONENUMBERS, phoneNumbers, "row1", "phone"));
        assertEquals("+49301234567", phone.getText().toString());

        DtMedia photos = new DtMedia(Arrays.asList(new MediaAddress("photo.png", "row1")));
        // PICTURES is converted to ROWS and then to AUDIO; the media address must survive both
        // steps, so the first entry still names photo.png.
        GnValue media = DataService.convertValue(DataType.AUDIO, DataService.convertValue(DataType.ROWS, value(DataType.PICTURES, photos, "row1", "photo")));
        assertEquals("photo.png", ((DtMedia) media.getValue()).getMediaAddress().get(0).getMediaAddress());

        // rows fill the drop-down; the picked row comes back as a pointer, shown as its value
        DtRows rows = new DtRows();
        // Two rows, each with an _id cell and a person cell, both tagged with that row's id.
        for (String[] person : new String[][]{{"row1", "Anna"}, {"row2", "Bob"}}) {
            Map<String, GnValue> row = new HashMap<>();
            row.put("_id", value(DataType.TEXT, new DtText(person[0]), person[0], "_id"));
            row.put("person", value(DataType.TEXT, new DtText(person[1]), person[0], "person"));
            rows.addRow(row);
        }
        com.obrolio.widgets.GnListView<?> people = TestSupport.view(activity, "people");
        // The column "person" selects which cell the list shows; the list may fill after the call
        // returns, so its texts are polled, and its data must equal the same DtRows.
        DataService.setValueToTarget(people, value(DataType.ROWS, rows, null, "person"));
        assertTrue(TestSupport.texts(people).toString(), TestSupport.waitFor(() -> TestSupport.texts(people).containsAll(Arrays.asList("Anna", "Bob")), 2000));
        assertEquals(rows, people.getData().getValue());
        GnDropDown pick = TestSupport.view(activity, "pick");
        DataService.setValueToTarget(pick, value(DataType.ROWS, rows, null, "person"));
        // Index 1 selects the second row; reading the drop-down then yields a pointer value for
        // it.
        pick.setSelection(1);
        GnValue pointer = DataService.getValueFromTarget(pick);
        // With the pointer flag on, converting to TEXT resolves the pointer to the picked row's
        // person cell, so the greeting reads "Bob".
        pointer.setIsGetPointerValue(true);
        TextView greeting = TestSupport.view(activity, "greeting");
        DataService.setValueToTarget(greeting, DataService.convertValue(DataType.TEXT, new GnValue(pointer)));
        assertEquals("Bob", greeting.getText().toString());
        // With the flag off, the same conversion gives the row id "row2" instead of the cell
        // value.
        pointer.setIsGetPointerValue(false);
        assertEquals("row2", ((DtText) DataService.convertValue(DataType.TEXT, pointer).getValue()).getText());

        // An ENUM converted to POINTER and read with the pointer flag set resolves to the enum's
        // own text.
        GnValue enumPointer = DataService.convertValue(DataType.POINTER, value(DataType.ENUM, new DtEnum("M"), "row1", "size"));
        enumPointer.setIsGetPointerValue(true);
        assertEquals("M", ((DtText) DataService.convertValue(DataType.TEXT, enumPointer).getValue()).getText());
    }

    @Test
    public void mediaConvertedToRowsKeepsItsMediaTypeInTheRowCell() {
        // Converting media to ROWS puts it in a cell under the value's column id, and that cell
        // must keep the PICTURES type.
        DtMedia photos = new DtMedia(Arrays.asList(new MediaAddress("photo.png", "row1")));
        DtRows rows = (DtRows) DataService.convertValue(DataType.ROWS, value(DataType.PICTURES, photos, "row1", "photo")).getValue();
        assertEquals(DataType.PICTURES, rows.getRows().get(0).get("photo").getDatatype());
    }

    @Test
    public void valuesSavedFromWidgetsToVariablesAreReadBackOnTheNextStart() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");
        ((GnEditText) TestSupport.view(activity, "amount")).getEditText().setText("7.25");
        ((GnEditText) TestSupport.view(activity, "name")).getEditText().setText("Anna");
        ((DatePicker) TestSupport.view(activity, "day")).updateDate(2024, 1, 29);
        ((GnDateTimePicker) TestSupport.view(activity, "moment")).setValue(1709267405000L);
        // The save button writes the widget values to variables; loadVariables runs before
        // getVariables, so the values checked are the ones loadVariables reads.
        TestSupport.click(TestSupport.view(activity, "save"));

        StorageHandler.getInstance().loadVariables();
        Map<String, com.obrolio.entities.Variable> variables = StorageHandler.getInstance().getVariables();
        // The name field is saved under the variable greeting; the day is stored as a
        // millisecond-count string, and the date-time keeps exactly the milliseconds it was set
        // to.
        assertEquals(Arrays.asList("7.25", "Anna", "1709164800000", "1709267405000"), Arrays.asList(
                variables.get("amount").getData().valueToString(), variables.get("greeting").getData().valueToString(),
                variables.get("day").getData().valueToString(), variables.get("moment").getData().valueToString()));
    }
}
