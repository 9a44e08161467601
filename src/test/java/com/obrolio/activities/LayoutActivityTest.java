/*
 * Robolectric tests that start the test app "form" against the local test server and check its
 * rendered screens. The first test checks which root screens the activity builds and that each
 * kind of widget shows the text, hint, checked state, list entries, image, date, time or adapter
 * bound from the app. The second test starts the kiosk service before the app and checks that the
 * window keeps the full-screen flag.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrolio.TestSupport;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.services.KioskService;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LayoutActivityTest {

    @Test
    public void showsTheAppsScreensWithTheirWidgetsAndBoundValues() throws Exception {
        // Only the side effect of starting the test server is needed here, so its returned address
        // is not kept.
        TestSupport.server();
        LayoutActivity activity = TestSupport.startTestApp("form");

        // start.xml is screen 0, the pager's child in activity.xml the next one
        assertEquals(Arrays.asList(activity.screenIds.get("form"), activity.screenIds.get("summary")), activity.rootIds);
        assertEquals("Thank you", ((TextView) TestSupport.view(activity, "done")).getText().toString());

        assertEquals("Order form", ((TextView) TestSupport.view(activity, "title")).getText().toString());
        assertEquals("Hello", ((TextView) TestSupport.view(activity, "greeting")).getText().toString());
        assertEquals("Name", ((GnEditText) TestSupport.view(activity, "name")).getEditText().getHint().toString());
        // GnEditText.getText returns the string itself, so no toString is needed, unlike the hint
        // above.
        assertEquals("12.50", ((GnEditText) TestSupport.view(activity, "amount")).getText());
        assertTrue(((CheckBox) TestSupport.view(activity, "agree")).isChecked());
        assertTrue(((RadioButton) TestSupport.view(activity, "large")).isChecked());
        Spinner colours = TestSupport.view(activity, "colour");
        // The entry count comes from the spinner's adapter, while TestSupport.texts reads the
        // shown text, so the two checks differ: two entries but one text.
        assertEquals(2, colours.getCount());
        assertEquals(Arrays.asList("Red"), TestSupport.texts(colours));
        assertNotNull(((ImageView) TestSupport.view(activity, "logo")).getDrawable());
        DatePicker day = TestSupport.view(activity, "day");
        // DatePicker months are zero-based, so the 10 here is the eleventh month.
        assertEquals(Arrays.asList(2023, 10, 15), Arrays.asList(day.getYear(), day.getMonth(), day.getDayOfMonth()));
        // The picker's value is compared as the epoch milliseconds held in its DtDateTime.
        assertEquals(1700050245000L, ((DtDateTime) ((GnDateTimePicker) TestSupport.view(activity, "moment")).getData().getValue()).getDateTime());
        assertNotNull(((GnListView<ListView>) TestSupport.view(activity, "people")).lstView.getAdapter());
    }

    @Test
    public void inKioskModeTheScreensKeepFullScreenAfterResumeWhenCommonXmlLeavesItOut() throws Exception {
        // Kiosk mode is switched on before the app starts; startCommand(0, 1) passes no flags and
        // start id 1.
        Robolectric.buildService(KioskService.class).create().startCommand(0, 1);
        LayoutActivity activity = TestSupport.startTestApp("form");
        // Only the FLAG_FULLSCREEN bit is tested, since the window's flags hold other bits too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
