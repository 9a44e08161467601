/*
 * Checks the input widgets of the form test app under Robolectric. Date and time pickers must
 * round-trip their values under a New York default zone. The e-mail and phone dialogs, bank
 * details with IBAN checking, a copy button, a multi-select drop-down and an autocomplete field
 * are exercised, along with list widgets that take, sort and filter rows built by the rows helper.
 * Each test starts the app fresh, and most start the test server first. The JVM default time zone
 * captured at construction is put back after every test, because one test replaces it and later
 * tests would otherwise run in New York time.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class InputWidgetsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Rows of one "person" column; a null name gives a row without that column. */
    private static GnValue rows(String... people) {
        DtRows rows = new DtRows();
        for (String person : people) {
            Map<String, GnValue> row = new HashMap<>();
            if (person != null) {
                GnValue cell = new GnValue(new DtText(person));
                cell.setDatatype(DataType.TEXT);
                row.put("person", cell);
            }
            rows.addRow(row);
        }
        GnValue value = new GnValue(rows);
        value.setDatatype(DataType.ROWS);
        return value;
    }

    private static List<String> names(GnValue rows) {
        List<String> names = new ArrayList<>();
        for (Map<String, GnValue> row : ((DtRows) rows.getValue()).getRows()) {
            // A row without the key maps to null rather than being skipped, so the list keeps one
            // entry per row and its size always equals the row count.
            names.add(row.containsKey("person") ? row.get("person").valueToString() : null);
        }
        return names;
    }

    @Test
    public void pickersHandOnAndShowAgainThePickedDayAndTimeWestOfGreenwich() throws Exception {
        // With New York as the default zone, local midnight differs from UTC midnight, so the
        // checks below can tell the two apart.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        GnDatePicker day = TestSupport.view(activity, "day");
        // DatePicker months count from 0, so (2024, 1, 29) is 29 February 2024.
        day.updateDate(2024, 1, 29);
        // 1709164800000 is 29 February 00:00 UTC: 1704067200 s for 1 January plus 59 days of 86400
        // s. New York midnight would come five hours later, so the DATE handed on is the calendar
        // day at UTC midnight.
        assertEquals(1709164800000L, ((DtDate) day.getData().getValue()).getDate());
        // Writing its own value back must leave the picker on the same year, month and day.
        day.setData(day.getData());
        assertEquals(Arrays.asList(2024, 1, 29), Arrays.asList(day.getYear(), day.getMonth(), day.getDayOfMonth()));
        // 29 February 2024, 02:00 GMT: the DATETIME that getData writes for that day at 21:00 in New York
        GnValue evening = new GnValue(new DtDateTime(1709172000000L));
        evening.setDatatype(DataType.DATETIME);
        // The picker also accepts a DATETIME rather than a DATE, and must still show 29 February
        // for this instant.
        day.setData(evening);
        assertEquals(Arrays.asList(2024, 1, 29), Arrays.asList(day.getYear(), day.getMonth(), day.getDayOfMonth()));

        GnDateTimePicker moment = TestSupport.view(activity, "moment");
        // The date and time parts of the combined widget are set directly through dpDate and
        // dpTime.
        moment.dpDate.updateDate(2024, 1, 29);
        moment.dpTime.setCurrentHour(23);
        moment.dpTime.setCurrentMinute(30);
        moment.dpTime.setCurrentSecond(5);
        GnValue picked = moment.getData();
        // 23:30:05 on 29 February in New York, five hours behind UTC in winter, is 04:30:05 UTC on
        // 1 March. That is 1709251200 s for that midnight plus 16205 s, giving 1709267405000 ms.
        // Unlike the date-only picker, the combined value is the real instant in the default zone.
        assertEquals(1709267405000L, ((DtDateTime) picked.getValue()).getDateTime());
        // The picker is given 0 before picked is set back, so the last check depends on setData
        // restoring the instant.
        moment.setValue(0);
        moment.setData(picked);
        assertEquals(1709267405000L, ((DtDateTime) moment.getData().getValue()).getDateTime());
    }

    @Test
    public void anEmptyEmailListTakesBackTheValueItGave() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        GnEmail mail = TestSupport.view(activity, "mail");
        // Handing the empty list back must not fail, and the summary must show the zero count
        // "(0)".
        mail.setData(mail.getData());
        assertEquals("(0)", TestSupport.texts(mail).get(0));
    }

    @Test
    public void emailListBankDetailsAndButtonTakeInputAndHandItOn() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        GnEmail mail = TestSupport.view(activity, "mail");
        mail.findViewById(com.obrolio.R.id.etEmailManage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Views are looked up under the dialog window's decor view. Add stores the name and
        // address, and Close then hands the list to the widget.
        TestSupport.<EditText>view(dialog.getWindow().getDecorView(), "etEmailDialogName").setText("Anna");
        TestSupport.<EditText>view(dialog.getWindow().getDecorView(), "etEmailDialogAddress").setText("anna@example.org");
        TestSupport.view(dialog.getWindow().getDecorView(), "btnEmailDialogAdd").performClick();
        TestSupport.view(dialog.getWindow().getDecorView(), "btnEmailDialogClose").performClick();
        assertEquals("anna@example.org", ((DtEmail) mail.getData().getValue()).getEmails().get(0).getEmail());
        // Only the first text line is compared; it holds the count in brackets and the entry's
        // name, not its address.
        assertEquals(Arrays.asList("(1) Anna"), TestSupport.texts(mail).subList(0, 1));

        GnBankDetails bank = TestSupport.view(activity, "bank");
        // The condition never holds, so this call only lets 300 ms pass before the bank fields are
        // typed into.
        TestSupport.waitFor(() -> false, 300);
        // This IBAN differs from the one entered next only in its last digit. It must raise an
        // error on the field within 3000 ms, and the second must clear that error.
        bank.getGnEditTextIBAN().getEditText().setText("DE89 3704 0044 0532 0130 01");
        bank.getGnEditTextBIC().getEditText().setText("cobadeffxxx");
        TestSupport.waitFor(() -> bank.getGnEditTextIBAN().getEditText().getError() != null, 3000);
        assertNotNull(bank.getGnEditTextIBAN().getEditText().getError());
        bank.getGnEditTextIBAN().getEditText().setText("DE89 3704 0044 0532 0130 00");
        TestSupport.waitFor(() -> bank.getGnEditTextIBAN().getEditText().getError() == null, 3000);
        assertNull(bank.getGnEditTextIBAN().getEditText().getError());
        DtBankDetails details = (DtBankDetails) bank.getData().getValue();
        // The data hands on the IBAN without its spaces and the BIC in capitals, although the BIC
        // was typed in lower case.
        assertEquals(Arrays.asList("DE89370400440532013000", "COBADEFFXXX"),
                Arrays.asList(details.getBankDetails().get(0).getIban(), details.getBankDetails().get(0).getBic()));

        ((GnEditText) TestSupport.view(activity, "name")).getEditText().setText("Anna");
        // Clicking copy must put the name typed into the name field into the greeting text view.
        TestSupport.click(TestSupport.view(activity, "copy"));
        assertEquals("Anna", ((GnTextView) TestSupport.view(activity, "greeting")).getText().toString());
    }

    @Test
    public void selectionWidgetsAndPhoneListHandOnWhatThePersonPicks() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        GnDropDownSelection extras = TestSupport.view(activity, "extras");
        android.widget.SpinnerAdapter adapter = extras.getAdapter();
        // Position 0 is skipped, and every item after it is checked. The two checked items give
        // the value "Red,Green", while the view at position 0 reports the count.
        for (int i = 1; i < adapter.getCount(); i++) {
            ((android.widget.CheckBox) adapter.getDropDownView(i, null, extras).findViewById(com.obrolio.R.id.checkbox)).setChecked(true);
        }
        assertEquals("Red,Green", extras.getData().getValue().toString());
        // Spaces are removed before comparing, so only the label and the count matter.
        assertEquals("Selected:2", TestSupport.texts(adapter.getView(0, null, extras)).get(0).replace(" ", ""));

        java.util.List<com.obrolio.entities.PhoneNumber> closedWith = new java.util.ArrayList<>();
        // The dialog is built directly rather than through a widget; its listener collects the
        // list it receives on close.
        com.obrolio.widgets.internal.GnPhoneNumberDialog phones = new com.obrolio.widgets.internal.GnPhoneNumberDialog(activity, 1);
        phones.setGlEvHandler(com.obrolio.actions.ActionResolver.getInstance());
        phones.setPhoneNumbers(new java.util.ArrayList<>());
        phones.setOnPhoneNumberDialogEventListener(closedWith::addAll);
        phones.show();
        // "no number" is typed first, yet the list handed over at close holds only the second
        // entry, so text that is not a number is not added.
        for (String typed : new String[]{"no number", "030 1234567"}) {
            ((EditText) TestSupport.view(phones.getWindow().getDecorView(), "etPhoneNumberDialogNumber")).setText(typed);
            TestSupport.view(phones.getWindow().getDecorView(), "btnPhoneNumberDialogAdd").performClick();
        }
        TestSupport.view(phones.getWindow().getDecorView(), "btnPhoneNumberDialogClose").performClick();
        assertEquals(1, closedWith.size());
        assertEquals("030 1234567", closedWith.get(0).getPhoneNumber());

        GnAutoCompleteTextView search = TestSupport.view(activity, "search");
        search.getAutoCompleteTextView().setText("Gr");
        // Typing "Gr" must narrow the suggestions to exactly one within 3000 ms. The item click
        // listener is then called for position 0 with null views, and both the text field and the
        // widget's data must read "Green".
        TestSupport.waitFor(() -> search.getAutoCompleteTextView().getAdapter().getCount() == 1, 3000);
        search.getAutoCompleteTextView().getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Green", search.getAutoCompleteTextView().getText().toString());
        assertEquals("Green", search.getData().getValue().toString());
    }

    @Test
    public void bankDetailsWhoseLayoutFileIsMissingStayEmptyInsteadOfFailing() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("form");
        GnBankDetails bank = new GnBankDetails(activity, 0);
        // The tag names the control layout "missing.xml". Once the tag is completed and the id
        // bound, a valid IBAN and BIC set on the widget must neither throw nor be kept: validation
        // passes and the value stays null.
        bank.setTag(new java.util.HashMap<>(java.util.Map.of("android:id", "@+id/bank2", "gn:controlLayout", "missing.xml")));
        bank.onSetTagComplete(null);
        com.obrolio.actions.ActionResolver.getInstance().bindAction(bank, "android:id", "@+id/bank2");
        TestSupport.waitFor(() -> false, 300);
        com.obrolio.entities.BankDetails entry = new com.obrolio.entities.BankDetails();
        entry.setIban("DE89370400440532013000");
        entry.setBic("COBADEFFXXX");
        DtBankDetails details = new DtBankDetails();
        details.getBankDetails().add(entry);
        bank.setData(new GnValue(details));
        assertTrue(new com.obrolio.validation.ViewValidator(com.obrolio.actions.ActionResolver.getInstance()).isValid(bank));
        assertNull(bank.getData().getValue());
    }

    @Test
    public void dropDownGivenNoRowsAfterEntriesOffersNoneOfThem() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        GnDropDown pick = TestSupport.view(activity, "pick");
        // A single row is given first and then none, so the selection that the first call allowed
        // must be cleared by the second.
        pick.setData(rows("Anna"));
        pick.setData(rows());
        assertNull(pick.getSelectedItem());
    }

    @Test
    public void listSortedByAColumnThatSomeRowsLackPutsThoseRowsLast() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        GnListView<?> people = TestSupport.view(activity, "people");
        // The middle row lacks the person column. Sorting by person in "regular" mode must put
        // Anna before Bob, with the row missing the column last.
        people.setData(rows("Bob", null, "Anna"));
        people.getListAdapter().sortData("regular", "person");
        assertEquals(Arrays.asList("Anna", "Bob", null), names(people.getData()));
    }

    @Test
    public void filteredRowListGivenNewRowsKeepsThem() throws Exception {
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        ExpandedListAdapter list = new ExpandedListAdapter(activity);
        // The filter tag has to be set before setupWidget, which is the step that reads the
        // widget's tag.
        list.setTag(new HashMap<>(Map.of("gn:data_filters", "[person~a]")));
        list.setupWidget();
        list.setData(rows("Anna"));
        GnValue newRows = rows("Bob", "Dana");
        list.setData(newRows);
        // The assertion reads newRows, the value handed in, not the list's data. setData must
        // therefore filter that same value in place, dropping Bob and keeping Dana, even though
        // the list already held other rows.
        assertEquals(Arrays.asList("Dana"), names(newRows));
    }
}
