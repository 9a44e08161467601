/*
 * Drives the phones test app's screen through Robolectric. Numbers are entered in the manage
 * dialog of a GnPhoneNumber widget, one is removed, and the record is saved. The app is then
 * launched again, the record is found by name, and a second save under another name must be
 * refused. Private helpers set the signed-in user on the current activity, type into a GnEditText
 * found by id, and flatten a widget's phone-number data to plain strings. The shared activity
 * field is replaced on relaunch, so asUser has to be called again on the new activity.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.api.forms.QueryType;
import com.obrolio.R;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.storage.StorageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The phone numbers test app's screen: numbers added in the dialog, written, read back and checked as unique. */
@RunWith(RobolectricTestRunner.class)
public class GnPhoneNumberTest {

    private LayoutActivity activity;

    /**
     * Gives the current activity's user an id and the company "acme", the same company the phones
     * tables are put under below, so that saving and finding act for that company.
     */
    private void asUser() throws Exception {
        AgUserAndroid user = activity.getAgUser();
        user.setUserId("u1");
        user.setCompany("acme");
    }

    private void type(String id, String text) {
        ((GnEditText) TestSupport.view(activity, id)).getEditText().setText(text);
    }

    /**
     * Reads the widget's value as DtPhoneNumbers; a value of any other type fails with a
     * ClassCastException rather than giving an empty list.
     */
    private static List<String> numbers(GnPhoneNumber phones) {
        List<String> numbers = new ArrayList<>();
        for (PhoneNumber phoneNumber : ((DtPhoneNumbers) phones.getData().getValue()).getPhoneNumbers()) {
            numbers.add(phoneNumber.getPhoneNumber());
        }
        return numbers;
    }

    @Test
    public void numbersAddedInTheDialogAreWrittenReadBackAndRefusedTwiceInAUniqueColumn() throws Exception {
        activity = TestSupport.startTestApp("phones");
        asUser();
        TestSupport.putTables("phones", "acme", Map.of());
        type("name", "Anna");
        GnPhoneNumber phones = TestSupport.view(activity, "phones");
        // Clicking the manage control opens the dialog; the decor view of the latest dialog is the
        // root for looking up the dialog's own ids.
        phones.findViewById(R.id.etPhoneNumberManage).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String typed : new String[]{"030 1234567", "+49 40 7654321", "0800 000"}) {
            ((EditText) TestSupport.view(dialog, "etPhoneNumberDialogNumber")).setText(typed);
            TestSupport.view(dialog, "btnPhoneNumberDialogAdd").performClick();
        }
        // the third number is picked in the list and removed
        ListView list = TestSupport.view(dialog, "lstPhoneNumberDialogNumbers");
        // Row 2 holds the third number typed, "0800 000"; clicking the field in its row selects
        // it, so Remove takes that one.
        assertEquals(3, list.getAdapter().getCount());
        TestSupport.view(list.getAdapter().getView(2, null, list), "etPhoneNumberRow").performClick();
        TestSupport.view(dialog, "btnPhoneNumberDialogRemove").performClick();
        TestSupport.view(dialog, "btnPhoneNumberDialogClose").performClick();
        // The summary is the count in brackets followed by the remaining numbers in entry order,
        // comma-joined. "(2)" therefore shows that the removal took effect when the dialog closed.
        assertEquals("(2) 030 1234567,+49 40 7654321", TestSupport.texts(phones).get(0));
        TestSupport.click(TestSupport.view(activity, "save"));

        Context context = RuntimeEnvironment.getApplication();
        // The launch intent carries the app name "phones" as EXTRA_TEXT and gives a fresh
        // LayoutActivity. The wait holds until that activity's screens are built and its find
        // button exists, for at most 5000 ms.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtra(Intent.EXTRA_TEXT, "phones");
        activity = TestSupport.follow(launch, LayoutActivity.class);
        TestSupport.waitFor(() -> activity.screenIds != null && TestSupport.view(activity, "find") != null, 5000);
        asUser();
        type("name", "Anna");
        TestSupport.click(TestSupport.view(activity, "find"));
        GnPhoneNumber readBack = TestSupport.view(activity, "phones");
        // The numbers must come back in the order they were saved, both in the data and in the
        // summary line.
        assertEquals(List.of("030 1234567", "+49 40 7654321"), numbers(readBack));
        assertEquals("(2) 030 1234567,+49 40 7654321", TestSupport.texts(readBack).get(0));

        // Saving the same numbers under another name must fail on the unique phone column. The
        // toast text is checked, and then the peopleByName query on the people table must return
        // no rows for Bob, so nothing was written.
        type("name", "Bob");
        TestSupport.click(TestSupport.view(activity, "save"));
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 1000);
        assertEquals("An entry with this Phone already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(StorageHandler.getInstance().queryTableRows(new ArrayList<>(List.of("Bob")), "people", "peopleByName", "people", QueryType.REGULAR).getRows().isEmpty());
    }

    @Test
    public void anEmptyListTakesBackTheValueItGave() throws Exception {
        activity = TestSupport.startTestApp("phones");
        GnPhoneNumber phones = TestSupport.view(activity, "phones");
        // Handing the untouched empty value back must not fail, and the summary must read "(0)": a
        // zero count with no numbers after it.
        phones.setData(phones.getData());
        assertEquals("(0)", TestSupport.texts(phones).get(0));
    }
}
