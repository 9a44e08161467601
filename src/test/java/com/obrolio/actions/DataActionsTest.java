/*
 * Runs the data actions of the contacts test app end to end. Text is typed into GnEditText fields
 * and a button is clicked. The result is then read back from the list widget and also by querying
 * StorageHandler directly. The tests cover writes, queries, updates, deletes and a write past the
 * last row. They also cover transactions that hold writes until commit, questionnaire answers
 * stored in a second table, and a variable kept in settings/variables.xml across a relaunch.
 */
package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.api.forms.QueryType;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.files.AppFiles;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.XmlUtils;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTextView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The data actions of the contacts test app's screen, from the app's start through the storage layer. */
@RunWith(RobolectricTestRunner.class)
public class DataActionsTest {

    private LayoutActivity activity;

    @Before
    public void startContactsApp() throws Exception {
        activity = TestSupport.startTestApp("contacts");
        // The user id and company are set on the activity's AgUser before the tables are put for
        // that company, with no entries passed.
        AgUserAndroid user = activity.getAgUser();
        user.setUserId("u1");
        user.setCompany("acme");
        TestSupport.putTables("contacts", "acme", Map.of());
    }

    private void type(String id, String text) {
        ((GnEditText) TestSupport.view(activity, id)).getEditText().setText(text);
    }

    private void click(String id) {
        TestSupport.view(activity, id).performClick();
        // 50 ms of main-looper time lets the clicked chain finish before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Fills the three fields and presses save, which stores one entry per call.
     */
    private void add(String name, String email, String age) {
        type("name", name);
        type("email", email);
        type("age", age);
        click("save");
    }

    /** The stored entries of that name, as the app reads them. */
    private static List<Map<String, GnValue>> stored(String name) {
        // Runs the "contactsByName" query with the name as its only parameter, so assertions see
        // storage rather than the list widget.
        return StorageHandler.getInstance().queryTableRows(new ArrayList<>(List.of(name)), "contacts", "contactsByName", "contacts", QueryType.REGULAR).getRows();
    }

    private List<String> listed() {
        // Idling first gives the list time to show the rows that the last query put into it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return TestSupport.texts(TestSupport.view(activity, "list"));
    }

    @Test
    public void writeStoresTheFieldsAsAnEntry() {
        add("Alice", "alice@example.org", "31");

        List<Map<String, GnValue>> rows = stored("Alice");
        // The typed age "31" comes back as a DtNumber of 31.0, and the email reads back as typed.
        assertEquals(1, rows.size());
        assertEquals("alice@example.org", rows.get(0).get("email").valueToString());
        assertEquals(31.0, rows.get(0).get("age").getValue(DtNumber.class).getNumber(), 0);
    }

    @Test
    public void queryFillsTheListWithTheMatchingRows() {
        add("Alice", "alice@example.org", "31");
        add("Bob", "bob@example.org", "42");

        // find filters by the name field: of two stored entries, one row is left in the list's
        // DtRows.
        type("name", "Bob");
        click("find");
        DtRows rows = (DtRows) ((GnListView<?>) TestSupport.view(activity, "list")).getData().getValue();
        assertEquals(1, rows.getRows().size());
        assertTrue(listed().toString(), listed().containsAll(List.of("Bob", "bob@example.org")));
    }

    @Test
    public void updateAndDeleteChangeTheListedEntry() {
        add("Bob", "bob@example.org", "42");
        // The query loads the row that change and remove then act on.
        click("find");

        type("email", "robert@example.org");
        click("change");
        click("find");
        assertTrue(listed().toString(), listed().contains("robert@example.org"));
        assertEquals("robert@example.org", stored("Bob").get(0).get("email").valueToString());

        click("remove");
        click("find");
        // After remove and a fresh query, the entry is gone from storage and from the list.
        assertEquals(List.of(), stored("Bob"));
        assertTrue(listed().toString(), !listed().contains("Bob"));
    }

    @Test
    public void writeToACellPastTheLastRowChangesNothingAndTheChainGoesOn() {
        add("Bob", "bob@example.org", "42");
        click("find");
        type("name", "Eve");
        click("remember");

        click("misplace");
        // The greeting shows the remembered name, so the chain went on after its write to the
        // missing row. The single listed row keeps its email.
        assertEquals("Eve", ((GnTextView) TestSupport.view(activity, "greeting")).getText().toString());
        DtRows rows = (DtRows) ((GnListView<?>) TestSupport.view(activity, "list")).getData().getValue();
        assertEquals(1, rows.getRows().size());
        assertEquals("bob@example.org", rows.getRows().get(0).get("email").valueToString());
    }

    @Test
    public void transactionCommitsItsWritesAtOnce() {
        click("begin");
        add("Carl", "carl@example.org", "20");
        add("Dora", "dora@example.org", "21");
        // Between begin and commit both saves are held back, so storage finds neither name.
        assertEquals(0, stored("Carl").size() + stored("Dora").size());

        click("commit");
        assertEquals(2, stored("Carl").size() + stored("Dora").size());
    }

    @Test
    public void transactionDefersUpdatesAndDeletesUntilItsCommit() {
        add("Alice", "alice@example.org", "31");
        add("Bob", "bob@example.org", "42");
        click("begin");
        // Inside the transaction, one entry's email is changed and the other entry is removed.
        // Storage keeps the old email and the removed entry until commit.
        click("find");
        type("email", "robert@example.org");
        click("change");
        type("name", "Alice");
        click("find");
        click("remove");
        assertEquals("bob@example.org", stored("Bob").get(0).get("email").valueToString());
        assertEquals(1, stored("Alice").size());

        click("commit");
        assertEquals("robert@example.org", stored("Bob").get(0).get("email").valueToString());
        assertEquals(0, stored("Alice").size());
    }

    @Test
    public void questionnairesAreSavedWithoutAnErrorAndTheirAnswersReadBack() {
        // Each round opens the questions view with ask, fills owner and pets inside it, and saves
        // with answer. An empty dialog-text list means no error dialog opened.
        for (String[] answers : new String[][]{{"Ann", "2"}, {"Ben", "3"}}) {
            click("ask");
            android.view.View questions = TestSupport.view(activity, "questions");
            ((GnEditText) TestSupport.view(questions, "owner")).getEditText().setText(answers[0]);
            ((GnEditText) TestSupport.view(questions, "pets")).getEditText().setText(answers[1]);
            click("answer");
            assertEquals(List.of(), TestSupport.dialogTexts());
        }
        for (String[] answers : new String[][]{{"Ann", "2"}, {"Ben", "3"}}) {
            // Each answer is read back through the pets table's "petsByOwner" query. The pet count
            // comes back as a DtNumber.
            List<Map<String, GnValue>> rows = StorageHandler.getInstance().queryTableRows(new ArrayList<>(List.of(answers[0])), "pets", "petsByOwner", "pets", QueryType.REGULAR).getRows();
            assertEquals(1, rows.size());
            assertEquals(Double.parseDouble(answers[1]), rows.get(0).get("pets").getValue(DtNumber.class).getNumber(), 0);
        }
    }

    @Test
    public void variableSetFromAWidgetIsShownInAnotherAndKeptInVariablesXml() throws Exception {
        type("name", "Eve");
        click("remember");
        click("recall");
        assertEquals("Eve", ((GnTextView) TestSupport.view(activity, "greeting")).getText().toString());
        // The variables file must hold the value as element text.
        String file = FileUtils.readFileToString(AppFiles.INSTANCE.getAppsDirectory().resolveFolder("contacts").resolveChild("settings/variables.xml"), StandardCharsets.UTF_8);
        assertTrue(file, file.contains(">Eve<"));

        Context context = RuntimeEnvironment.getApplication();
        // Relaunches through the package's launch intent, with the app id as EXTRA_TEXT, and waits
        // up to 5 s for the screens and the recall button. The value must survive the relaunch.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtra(Intent.EXTRA_TEXT, "contacts");
        activity = TestSupport.follow(launch, LayoutActivity.class);
        TestSupport.waitFor(() -> activity.screenIds != null && TestSupport.view(activity, "recall") != null, 5000);
        click("recall");
        assertEquals("Eve", ((GnTextView) TestSupport.view(activity, "greeting")).getText().toString());
    }

    @Test
    public void variablesXmlWithASmallLongAndAnEmptyDateIsReadWhole() {
        // A long variable with JSON body {"longNumber" : 5} reads as a DtLong of 5. A date
        // variable with an empty defaultValue attribute gets a null default.
        Map<String, Variable> variables = XmlUtils.parseVariables("<variables><variable id=\"count\" type=\"long\">{\"longNumber\" : 5}</variable>"
                + "<variable id=\"day\" type=\"date\" defaultValue=\"\" /></variables>");
        assertEquals(5L, ((DtLong) variables.get("count").getData().getValue()).getLongNumber());
        assertNull(variables.get("day").getDefaultValue());
    }
}
