/*
 * Robolectric tests of StorageHandler's entry operations on the "contacts" test app: create,
 * update and delete, with refusals for clashing unique values, a missing required field and
 * missing rights, plus listing through the app's query views. Before each test the app starts, its
 * user gets an id, a company and the editor role, and the table setup gives editor every Action
 * and guest only READ. Helpers build typed field maps, look up an entry's _id by name through
 * contactsByName, and flatten one column of DtRows into strings so ordered results compare as
 * lists.
 */
package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.enaikoon.ag.storage.api.entity.Action;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.api.forms.QueryType;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StorageHandlerTest {

    private LayoutActivity activity;
    private StorageHandler storage;

    @Before
    public void startContactsApp() throws Exception {
        activity = TestSupport.startTestApp("contacts");
        // The user's roles decide the rights below; with editor, a test has full rights until it
        // switches to guest.
        AgUserAndroid user = activity.getAgUser();
        user.setUserId("u1");
        user.setCompany("acme");
        user.setRoles(new ArrayList<>(List.of("editor")));
        TestSupport.putTables("contacts", "acme", Map.of("editor", List.of(Action.values()), "guest", List.of(Action.READ)));
        storage = StorageHandler.getInstance();
    }

    /**
     * Wraps a payload in a GnValue with only its DataType set, without row or column.
     */
    private static GnValue value(DataType type, Object value) {
        GnValue gnValue = new GnValue(value);
        gnValue.setDatatype(type);
        return gnValue;
    }

    /**
     * A contact with a name, an email built from the lower-cased name, and a numeric age; the name
     * is the field the table requires.
     */
    private static Map<String, GnValue> contact(String name, int age) {
        Map<String, GnValue> fields = new HashMap<>();
        fields.put("name", value(DataType.TEXT, new DtText(name)));
        fields.put("email", value(DataType.TEXT, new DtText(name.toLowerCase() + "@example.org")));
        fields.put("age", value(DataType.NUMBER, new DtNumber(age)));
        return fields;
    }

    /**
     * Text cells give their text; any other cell is read as a DtNumber and cast to long, so an age
     * of 31 reads "31" rather than "31.0".
     */
    private List<String> column(DtRows rows, String field) {
        List<String> values = new ArrayList<>();
        for (Map<String, GnValue> row : rows.getRows()) {
            Object value = row.get(field).getValue();
            values.add(value instanceof DtText ? ((DtText) value).getText() : String.valueOf((long) ((DtNumber) value).getNumber()));
        }
        return values;
    }

    /**
     * Queries the contacts table through the named view of the contacts app, with the keys copied
     * into a mutable ArrayList; REGULAR matches the given key, while SORT with an empty key and
     * SORTREVERSE with none list every row in order.
     */
    private DtRows list(String view, QueryType type, Object... keys) {
        return storage.queryTableRows(new ArrayList<>(Arrays.asList(keys)), "contacts", view, "contacts", type);
    }

    /**
     * Takes the first row found for this name, so the name must already exist.
     */
    private String id(String name) {
        return list("contactsByName", QueryType.REGULAR, name).getRows().get(0).get("_id").getValue(DtText.class).getText();
    }

    /**
     * An update map holds the _id of the target entry and only the changed field, in a mutable
     * HashMap.
     */
    private static Map<String, GnValue> change(String id, String field, GnValue value) {
        return new HashMap<>(Map.of("_id", value(DataType.TEXT, new DtText(id)), field, value));
    }

    private static void assertToast(String text) throws InterruptedException {
        // The toast may appear after the call returns, so it is polled for up to 1000 ms; the
        // wait's result is ignored and the following assertEquals reports the actual text on
        // failure.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 1000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createsUpdatesAndDeletesEntriesRefusingUniqueClashesInvalidEntriesAndMissingRights() throws Exception {
        assertTrue(storage.createEntry("contacts", contact("Ann", 30)));
        assertTrue(storage.createEntry("contacts", contact("Bob", 40)));
        String ann = id("Ann");
        assertTrue(storage.updateEntry("contacts", change(ann, "age", value(DataType.NUMBER, new DtNumber(31)))));
        // Setting a unique field to the value the entry already holds is not a clash.
        assertTrue("its own unique value", storage.updateEntry("contacts", change(ann, "name", value(DataType.TEXT, new DtText("Ann")))));
        // After the age update, sorting by name gives the ages 31 then 40.
        assertEquals(List.of("31", "40"), column(list("contactsByName", QueryType.SORT, ""), "age"));

        // A duplicate name is refused on create with one toast and on update with a different one.
        assertFalse(storage.createEntry("contacts", contact("Ann", 50)));
        assertToast("An entry with this Name already exists.");
        assertFalse(storage.updateEntry("contacts", change(id("Bob"), "name", value(DataType.TEXT, new DtText("Ann")))));
        assertToast("Another entry with this Name already exists.");
        Map<String, GnValue> nameless = contact("Dora", 20);
        // Without the required name, create fails with a structural error shown in a dialog rather
        // than a toast.
        nameless.remove("name");
        assertFalse(storage.createEntry("contacts", nameless));
        assertTrue(TestSupport.dialogTexts().toString(), TestSupport.dialogTexts().contains("Structural error: name (REQUIRED)"));
        // As guest, which has only READ, a create fails with the rights dialog.
        activity.getAgUser().setRoles(new ArrayList<>(List.of("guest")));
        assertFalse(storage.createEntry("contacts", contact("Carl", 40)));
        assertTrue(TestSupport.dialogTexts().toString(), TestSupport.dialogTexts().contains("You have no rights for this action."));

        assertTrue(storage.deleteEntry("contacts", ann, false));
        // After the delete only the second contact remains in the sorted listing.
        assertEquals(List.of("Bob"), column(list("contactsByName", QueryType.SORT, ""), "name"));
    }

    @Test
    public void entryKeepingTheValuesOfItsUniqueGroupIsUpdated() {
        // The pets table belongs to the contacts app; an update writing back the same owner must
        // not count as a clash within the owner's unique group.
        assertTrue(storage.createEntry("pets", new HashMap<>(Map.of("owner", value(DataType.TEXT, new DtText("Ann"))))));
        String pet = storage.queryTableRows(new ArrayList<>(List.of("Ann")), "pets", "petsByOwner", "pets", QueryType.REGULAR).getRows().get(0).get("_id").getValue(DtText.class).getText();
        assertTrue(storage.updateEntry("pets", change(pet, "owner", value(DataType.TEXT, new DtText("Ann")))));
    }

    @Test
    public void documentPickedThroughAContentAddressIsSavedWithItsContent() {
        Uri uri = Uri.parse("content://com.example.docs/note.txt");
        // The shadowed content resolver serves five bytes for the content address, and the entry
        // holds a DOCUMENTS value pointing at it; the stored file info must report size 5, so the
        // content was read when the entry was saved.
        shadowOf(storage.getContext().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        Map<String, GnValue> fields = contact("Eve", 20);
        fields.put("photo", value(DataType.DOCUMENTS, new DtMedia(List.of(new MediaAddress(uri.toString())))));
        assertTrue(storage.createEntry("contacts", fields));
        GnValue photo = list("contactsByName", QueryType.REGULAR, "Eve").getRows().get(0).get("photo");
        assertEquals(5, ((DtMedia) photo.getValue()).getMediaAddress().get(0).getFileInfo().getSize());
    }

    @Test
    public void listsRowsThroughTheAppsQueryViewsByKeyRangeAndSortInCollationOrder() {
        assertTrue(storage.createEntry("contacts", contact("bob", 100)));
        assertTrue(storage.createEntry("contacts", contact("Carl", 4)));
        assertTrue(storage.createEntry("contacts", contact("ann", 30)));

        // Ordering follows collation rather than code points: lower-case "ann" and "bob" come
        // before "Carl", and the reverse sort gives the opposite order.
        assertEquals(List.of("ann", "bob", "Carl"), column(list("contactsByName", QueryType.SORT, ""), "name"));
        assertEquals(List.of("Carl", "bob", "ann"), column(list("contactsByName", QueryType.SORTREVERSE), "name"));
        // Ages sort numerically as 4, 30, 100, not as strings.
        assertEquals(List.of("Carl", "ann", "bob"), column(list("contactsByAge", QueryType.SORT, ""), "name"));
        // A REGULAR query for "Bob" finds the entry named "bob", so key matching ignores case
        // here.
        assertEquals(List.of("bob"), column(list("contactsByName", QueryType.REGULAR, "Bob"), "name"));
        // queryDatabase takes start and end keys that begin with the table id; the range 10 to 100
        // includes both ends, giving ages 30 and 100 and leaving out 4.
        String table = storage.getTableId("contacts");
        DtRows range = storage.queryDatabase("contactsByAge", "contacts", new ArrayList<>(List.of(table, 10)),
                new ArrayList<>(List.of(table, 100)), QueryType.SORT, 0, 0, null);
        assertEquals(List.of("ann", "bob"), column(range, "name"));
    }

    @Test
    public void splitQueryWithAKeyPartOfOnlyASpaceFindsNoRowsInsteadOfFailing() {
        assertTrue(storage.createEntry("contacts", contact("Ann", 30)));
        // The start key is the table id followed by a single space, with no end key, zero paging
        // arguments and the SPLITKEYVALUES option; the one existing entry must not match.
        DtRows rows = storage.queryDatabase("contactsByName", "contacts", new ArrayList<>(List.of(storage.getTableId("contacts"), " ")),
                null, QueryType.REGULAR, 0, 0, "SPLITKEYVALUES");
        assertEquals(0, rows.getRows().size());
    }
}
