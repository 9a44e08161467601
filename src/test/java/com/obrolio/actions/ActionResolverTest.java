/*
 * Drives the "acts" test app through its buttons under Robolectric and checks the status text or
 * page texts that each action chain leaves behind. A tap idles the main looper for 100 ms so the
 * chain can run. Screen changes are also polled for up to three seconds. Dialogs are read and
 * pressed through ShadowDialog.
 */
package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.widgets.GnEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionResolverTest {

    private LayoutActivity<?> activity;

    @Before
    public void startApp() throws Exception {
        // The server is brought up before the app is started, and each test gets a freshly started
        // activity.
        TestSupport.server();
        activity = TestSupport.startTestApp("acts");
        assertNotNull(activity);
    }

    private View view(String id) {
        return TestSupport.view(activity, id);
    }

    /**
     * The chains write their outcome into this TextView, e.g. "then" or "saved".
     */
    private String status() {
        return ((TextView) view("status")).getText().toString();
    }

    private List<String> page() {
        return TestSupport.texts(activity.viewPager.getCurrentView());
    }

    /** A tap (on a widget of the page, or on a dialog's button): the chain runs from the main looper. */
    private void click(View button) {
        button.performClick();
        // Idling lets the steps the chain posts to the main looper run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(String id) {
        click(view(id));
    }

    @Test
    public void clickChainSwitchesLayoutAndGoesBack() throws Exception {
        click("btnGo");
        // The layout switch is polled rather than checked at once; on failure the message shows
        // the page texts.
        assertTrue(page().toString(), TestSupport.waitFor(() -> page().contains("Second screen"), 3000));

        click("btnBack");
        assertTrue(page().toString(), TestSupport.waitFor(() -> page().contains("Go"), 3000));
        assertEquals("left", status());
    }

    @Test
    public void ifConditionChoosesThenOrElse() throws Exception {
        click("btnIf");
        // The checkbox starts unchecked, so the condition is false and the else-branch writes
        // "else".
        assertEquals("else", status());

        ((CheckBox) view("agree")).setChecked(true);
        click("btnIf");
        assertEquals("then", status());
    }

    @Test
    public void failingValidationShowsItsMessageAndStopsTheChain() throws Exception {
        click("btnSave");
        assertTrue(TestSupport.dialogTexts().toString(), TestSupport.dialogTexts().toString().contains("Name is required"));
        // "idle" still showing proves that the actions after the failed validation did not run.
        assertEquals("idle", status());

        // Dismissed so that the second save starts with no dialog open.
        ShadowDialog.getLatestDialog().dismiss();
        ((GnEditText) view("name")).getEditText().setText("Ann");
        click("btnSave");
        assertEquals("saved", status());
    }

    @Test
    public void yesNoDialogRunsTheChosenBranch() throws Exception {
        click("btnAsk");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.dialogTexts().toString(), TestSupport.dialogTexts().contains("Really?"));
        // The positive button runs the yes-branch; the negative button below runs the no-branch.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("yes", status());

        click("btnAsk");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("no", status());
    }

    @Test
    public void conditionsFollowAndOrParenthesesAndNestedIfResults() throws Exception {
        // agree ** (name == Bob || [if name == admin --> status admin])
        String[][] cases = {{"true", "admin", "then"}, {"false", "admin", "else"}, {"true", "Bob", "then"}, {"true", "Carl", "else"}};
        // Each case is checkbox state, name and expected status. Checked with "admin": the name
        // fails the plain comparison, but the nested if succeeds and counts as true, so the outer
        // then-branch runs and its "then" replaces the inner "admin". Unchecked with "admin" fails
        // the ** on its first operand. Checked with a third name fails both sides of ||.
        for (String[] c : cases) {
            ((CheckBox) view("agree")).setChecked(Boolean.parseBoolean(c[0]));
            ((GnEditText) view("name")).getEditText().setText(c[1]);
            click("btnRule");
            assertEquals(String.join(",", c), c[2], status());
        }
    }
}
