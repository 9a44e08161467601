/*
 * Turns Android view callbacks (click, long click, swipe, check change, radio and dropdown
 * selection, text edits) into TreeNode actions handed to the shared ActionResolver through
 * resolveAction. Each listener builds its TreeNode from a key and value when constructed. Several
 * listeners first pass the event on to the view itself when that view implements the same listener
 * interface. Listeners clear the controller's whileActive flag before resolving. Outer-class
 * fields carry state between listeners: swipeDirection links SwipeGestureListener to
 * SwipeTouchListener, and caretPosition plus dotRejected link DecimalInputWatcher and
 * DecimalSeparatorWatcher, which CompositeTextWatcher can run together on one field.
 */
package com.obrolio.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DropdownData;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.validation.ViewValidator;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.CountryCode;
import org.iban4j.bban.BbanStructure;

public class ViewBindings {

    /**
     * Log tag for the dropdown and IBAN log lines below.
     */
    private static String TAG = "com.obrolio.a.c";
    /**
     * Direction codes held in swipeDirection; SWIPE_NONE means no fling has been recognized, or
     * the last one was already used or rejected.
     */
    static int SWIPE_NONE = 0;
    private static int SWIPE_LEFT = 1;
    static int SWIPE_RIGHT = 2;
    /**
     * Receives every resolved action; listeners reset its whileActive flag before each call.
     */
    private ActionResolver controller = null;
    /**
     * Caret hand-off from DecimalSeparatorWatcher to DecimalInputWatcher; zero means unset, so
     * DecimalInputWatcher then falls back to the live selection.
     */
    int caretPosition = 0;
    /**
     * Set when DecimalInputWatcher restores the text after a second separator;
     * DecimalSeparatorWatcher reads it and clears it.
     */
    boolean dotRejected = false;
    /**
     * Written by SwipeGestureListener.onFling and consumed, by resetting it to SWIPE_NONE, in
     * SwipeTouchListener.
     */
    private int swipeDirection = SWIPE_NONE;

    public ViewBindings(ActionResolver controller) {
        this.controller = controller;
    }

    /**
     * Resolves its fixed action on a long click, unless the view handles long clicks itself.
     */
    class LongClickListener implements View.OnLongClickListener {

        TreeNode action;

        LongClickListener(String key, String value) {
            action = new TreeNode(key, value);
        }

        @Override
        public boolean onLongClick(View v) {
            // A view that implements the listener gets the event instead, and no action is
            // resolved.
            if (v instanceof View.OnLongClickListener) {
                ((View.OnLongClickListener) v).onLongClick(v);
            } else {
                if (controller.whileActive) {
                    controller.whileActive = false;
                }
                controller.resolveAction(action, v);
            }

            // Returning true consumes the long click, so Android does not also perform a normal
            // click.
            return true;
        }
    }

    class ClickListener implements View.OnClickListener {

        TreeNode action;

        ClickListener(String key, String value) {
            action = new TreeNode(key, value);
        }

        @Override
        public void onClick(View v) {

            // Hides the soft keyboard first; when nothing has focus, a throwaway View stands in so
            // getWindowToken is not called on null.
            if (LayoutActivity.instance != null) {
                InputMethodManager imm = (InputMethodManager) LayoutActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = LayoutActivity.instance.getCurrentFocus();
                if (view == null) {
                    view = new View(LayoutActivity.instance);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            final View viewFinal = v;
            // The action runs 50 ms later on the main thread, after the keyboard has been asked to
            // hide.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {

                    if (viewFinal instanceof View.OnClickListener) {
                        ((View.OnClickListener) viewFinal).onClick(viewFinal);

                    } else {
                        if (controller.whileActive) {
                            controller.whileActive = false;
                        }
                        // The description is overwritten on every click, so the shared TreeNode
                        // holds the android:id tag of the view clicked last.
                        action.setDescription(ArrayUtils.getTagValue("android:id", viewFinal.getTag()));
                        controller.resolveAction(action, viewFinal);
                    }

                }
            }, 50);
        }

    }

    /**
     * Resolves its action on a horizontal fling, honoring a per-view gn:disableSwipe tag that
     * blocks one direction.
     */
    class SwipeTouchListener implements View.OnTouchListener {

        TreeNode action;
        private GestureDetector gestureDetector;

        private final String leftTag = "left";
        private final String rightTag = "right";
        /**
         * Maps the gn:disableSwipe tag values "left" and "right" to direction codes; any other
         * value counts as invalid.
         */
        private final Map<String, Integer> directions = new HashMap<>();


        SwipeTouchListener(String key, String value) {
            action = new TreeNode(key, value);
            action.setKey(key);
            action.setValue(value);

            directions.put(leftTag, SWIPE_LEFT);
            directions.put(rightTag, SWIPE_RIGHT);

            // The detector's listener writes the outer swipeDirection, which onTouch reads right
            // after feeding it each event.
            gestureDetector = new GestureDetector(StorageHandler.getInstance().getContext(), new SwipeGestureListener());
        }

        public boolean onTouch(View v, MotionEvent event) {


            // Views that handle touches themselves get the event, which is then reported as
            // consumed.
            if (v instanceof View.OnTouchListener) {
                ((View.OnTouchListener) v).onTouch(v, event);
                return true;
            }

            // Only the gn:act_toLayoutSwipe key reacts to gestures; touches for any other key
            // return false.
            if (action.getKey().equals("gn:act_toLayoutSwipe")) {
                // The detector also returns true for the down event, because onDown returns true,
                // so swipeDirection decides whether a fling really happened.
                if (gestureDetector.onTouchEvent(event)) {

                    if (swipeDirection != SWIPE_NONE) {

                        if (v.getTag() != null && ArrayUtils.hasTagKey("gn:disableSwipe", v.getTag())) {
                            String swipe = ArrayUtils.getTagValue("gn:disableSwipe", v.getTag());

                            // An unknown tag value clears the fling and shows the
                            // swipe-restriction error instead of resolving.
                            if (directions.get(swipe) == null) {
                                swipeDirection = SWIPE_NONE;
                                DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxEventSwipeRestriction"));
                                return true;
                            }

                            // only the direction named in gn:disableSwipe is blocked
                            if (directions.get(swipe) != swipeDirection) {
                                // Example: with gn:disableSwipe set to left, a right fling
                                // compares 1 with 2 and is applied; a left fling reaches the else
                                // and is dropped.
                                applySwipe(v);
                            } else {
                                swipeDirection = SWIPE_NONE;
                            }

                        } else {
                            applySwipe(v);
                        }

                    }

                    // Every event the detector handled is consumed, even when no action was
                    // resolved.
                    return true;
                }

            }


            return false;
        }

        /**
         * Hands the direction to the widget actions before resolveAction runs, then clears it so a
         * later touch without a new fling cannot reuse it.
         */
        private void applySwipe(View v) {

            controller.getWidgetActions().setSwipeDirection(swipeDirection);
            swipeDirection = SWIPE_NONE;

            if (controller.whileActive) {
                controller.whileActive = false;
            }

            controller.resolveAction(action, v);
        }

    }

    /**
     * Unlike the click listeners, passing the event on to a view that implements the listener does
     * not stop resolution; the action is resolved on every check change.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        TreeNode action;

        CheckedChangeListener(String key, String value) {
            action = new TreeNode(key, value);
            action.setKey(key);
            action.setValue(value);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (buttonView instanceof CompoundButton.OnCheckedChangeListener) {
                ((CompoundButton.OnCheckedChangeListener) buttonView).onCheckedChanged(buttonView, isChecked);
            }

            if (controller.whileActive) {

                controller.whileActive = false;
            }

            controller.resolveAction(action, buttonView);
        }
    }

    public class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
        TreeNode action;

        public RadioCheckListener(String key, String value, View v) {

            // For a GnRadioButton, the action value comes from the enclosing group's
            // gn:act_setRadioCheck tag, and the value passed in is ignored.
            if (v instanceof GnRadioButton) {
                GnRadioGroup gnRadioGroup = (GnRadioGroup) ((GnRadioButton) v).getRadioGroup((RadioButton) v);
                action = new TreeNode(key, ArrayUtils.getTagValue("gn:act_setRadioCheck", gnRadioGroup.getTag()));
            } else {
                action = new TreeNode(key, value);
            }
        }

        /**
         * Resolves the group's action and, when one exists, the action tagged on the button that
         * was checked before.
         */
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {

            GnRadioGroup gnRadioGroup = (GnRadioGroup) radioGroup;

            // The button the group reports as checked when this callback runs; the steps below
            // treat it as the earlier selection.
            View oldRadio = gnRadioGroup.getCheckedRadioButton();

            if (oldRadio != null) {
                GnRadioButton gnRadioButton = (GnRadioButton) oldRadio;

                // If that button no longer reports checked, it is unchecked again and nothing is
                // resolved.
                if (!gnRadioButton.isChecked()) {
                    gnRadioButton.setChecked(false);
                    return;
                }

            }

            // Unless the group is flagged isEventTrigger, the old button is checked again and no
            // action runs, so only flagged changes go further.
            if (oldRadio != null && !gnRadioGroup.isEventTrigger) {
                ((GnRadioButton) oldRadio).setChecked(true);
                return;
            }

            // The group-level action runs only when the group itself carries the
            // gn:act_setRadioCheck tag.
            if (ArrayUtils.hasTagKey("gn:act_setRadioCheck", radioGroup.getTag())) {
                if (controller.whileActive) {
                    controller.whileActive = false;
                }
                controller.resolveAction(action, radioGroup);
            }

            //Fires action of previously selected item
            if (oldRadio != null && ArrayUtils.hasTagKey("gn:act_setRadioCheck", oldRadio.getTag())) {

                if (controller.whileActive) {
                    controller.whileActive = false;
                }


                // A separate node built from the old button's own tag is resolved against the
                // button the group now reports, after which the old button is checked again;
                // isEventTrigger is cleared only on this path.
                TreeNode setRadioCheckAction = new TreeNode("gn:act_setRadioCheck", ArrayUtils.getTagValue("gn:act_setRadioCheck", oldRadio.getTag()));
                controller.resolveAction(setRadioCheckAction, gnRadioGroup.getCheckedRadioButton());
                ((GnRadioButton) oldRadio).setChecked(true);

                gnRadioGroup.isEventTrigger = false;
            }


        }
    }

    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        TreeNode action;
        private ViewValidator validator;
        /**
         * Starts at 0, so a callback for position 0 is skipped until another position has been
         * handled.
         */
        private int selectedPosition = 0;
        /**
         * Becomes true after the first handled change; the refreshEnListView branch needs it.
         */
        private boolean hasSelected = false;

        public ItemSelectedListener(String key, String value, ViewValidator validator) {
            action = new TreeNode(key, value);
            action.setKey(key);
            action.setValue(value);
            this.validator = validator;
        }

        /**
         * Lets callers sync the last known position, so a following callback for that same
         * position is skipped.
         */
        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            Logger.log(Logger.LogGroup.ACTION, TAG, "Item Selection changed in dropdown : " + String.valueOf(parent.getTag()));
            if (parent instanceof AdapterView.OnItemSelectedListener) {
                ((AdapterView.OnItemSelectedListener) parent).onItemSelected(parent, view, position, id);
            } else if (parent instanceof GnDropDown) {
                Logger.log(Logger.LogGroup.ACTION, TAG, "POSITION DROPDOWN :" + position);
                // Callbacks repeating the last handled position do nothing.
                if (selectedPosition != position) {

                    GnDropDown dropDownInner = (GnDropDown) parent;
                    List<DropdownData> dropdownData = dropDownInner.getDropdownData();

                    // The first matching branch wins: a real item (position not 0) with loaded
                    // data clears the validation error and dispatches; the later branches cover
                    // position 0 or null data.
                    if (dropdownData != null && position != 0) {
                        ((GnDropDown) parent).validationError(false);
                        dispatchAction(action, parent);
                    } else if (dropdownData != null && parent.getTag() != null && !ArrayUtils.hasTagKey("gn:act_validate", parent.getTag()) && dropDownInner.isZeroItemEventEnabled()) {
                        // With zero-item events enabled and a tag lacking gn:act_validate, the
                        // action is dispatched without validation.
                        dispatchAction(action, parent);
                    } else if (action.getValue().contains("gn:act_refreshEnListView") && hasSelected) {
                        // refreshEnListView actions still fire for position 0 once an earlier
                        // selection was handled.
                        dispatchAction(action, parent);
                    } else if (dropDownInner.isZeroItemEventEnabled()) {
                        // With zero-item events enabled, dispatch, then validate unless the action
                        // key is gn:act_validate.
                        dispatchAction(action, parent);
                        if (!action.getKey().equals("gn:act_validate")) {
                            validateView(parent);
                        }
                    } else if (!dropDownInner.isDataLoad() && !dropDownInner.isZeroItemEventEnabled()) {
                        // With zero-item events disabled, only validation runs, and only when the
                        // change is not marked as a data load.
                        validateView(parent);
                    }
                    // Clears the data-load mark and records the position after every handled
                    // change, whichever branch ran.
                    dropDownInner.setDataLoad(false);
                    selectedPosition = position;
                    if (!hasSelected) {
                        hasSelected = true;
                    }
                }
            } else {
                // Plain AdapterViews resolve on every callback, with no repeat check, and then
                // validate.
                controller.resolveAction(action, parent);
                validateView(parent);
            }
        }

        /**
         * Losing the selection triggers nothing.
         */
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

        /**
         * Shared path for dropdown dispatch: reset whileActive, then resolve.
         */
        private void dispatchAction(TreeNode action, View view) {
            if (controller.whileActive) {
                controller.whileActive = false;
            }
            controller.resolveAction(action, view);
        }

        private void validateView(View view) {
            // Validation runs only for views tagged gn:act_validate, and not while ActionHandler
            // is busy or launcher settings are changing.
            if (view.getTag() != null && ArrayUtils.hasTagKey("gn:act_validate", view.getTag()) && !ActionHandler.busy && !LayoutActivity.launcherSettingsChanging) {
                validator.isValid(view);
            }

        }

    }

    /**
     * Keeps the first character of the field upper case.
     */
    class CapitalizeTextWatcher implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Replacing only when the first character changes stops the recursion: the replace
            // calls afterTextChanged again, and that second pass finds the letter already upper
            // case. Example: "anna" becomes "Anna".
            if (s.length() > 0 && !s.subSequence(0, 1).toString().equals(s.subSequence(0, 1).toString().toUpperCase())) {
                s.replace(0, 1, s.subSequence(0, 1).toString().toUpperCase()).toString();
            }

        }
    }

    /**
     * For auto-adjust-height fields, hides the hint while the field holds text and restores it
     * when the field is emptied.
     */
    class HintToggleWatcher implements TextWatcher {

        EditText editText;
        String hintText;
        GnEditText gnEditText;

        HintToggleWatcher(View view) {

            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                editText = gnEditText.getEditText();
                this.gnEditText = gnEditText;
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {
            // The hint is saved while visible; once it is set to null, hintText keeps the last
            // saved value for later restoring.
            if (editText.getHint() != null) {
                hintText = editText.getHint().toString();
            }
            if (gnEditText.isAutoAdjustHeight() && editText != null) {
                if (editText.getText().length() > 0) {
                    editText.setHint(null);

                } else {
                    editText.setHint(hintText);
                }
                // Puts a collapsed caret at the selection end after the hint change.
                editText.setSelection(editText.getSelectionEnd());
            }
        }
    }

    /**
     * Allows one decimal separator and at most decimalDigits digits after it; the separator is "."
     * for locale "en" and "," otherwise.
     */
    class DecimalInputWatcher implements TextWatcher {

        EditText editText;
        /**
         * Stays -1 when the view is not a GnEditText.
         */
        int decimalDigits = -1;
        String previousText = null;
        /**
         * Set just before this watcher's own setText, so the callback that setText causes is
         * skipped once and the flag reset.
         */
        boolean suppressNext = false;

        DecimalInputWatcher(View view) {

            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                editText = gnEditText.getEditText();
                decimalDigits = gnEditText.getNumberOfDecimalDigits();
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Outside "en", text containing "." is not saved, so the restore target never holds a
            // dot that DecimalSeparatorWatcher will turn into a comma.
            if (!ObrolioLauncherApplication.getLocaleCode().equals("en")) {

                if (s.toString().contains(".")) {
                    return;
                }

            }
            previousText = s.toString();

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {

                if (s.length() > 0) {

                    if (!suppressNext) {
                        String textToSearch = editText.getText().toString();

                        String decimalSeparator = ",";
                        if (ObrolioLauncherApplication.getLocaleCode().equals("en")) {
                            decimalSeparator = ".";
                        }

                        // Counts separators in the field's current text.
                        int separatorCount = StringUtils.countMatches(textToSearch, decimalSeparator);

                        // a second separator is rejected by restoring the previous text
                        if (separatorCount > 1) {

                            dotRejected = true;

                            suppressNext = true;
                            // Uses the caret DecimalSeparatorWatcher published when it is set,
                            // else the live one, moved one left. Example: "1,5" plus a typed ","
                            // gives "1,5," with caret 4, which is restored to "1,5" with caret 3.
                            int caret = (caretPosition > 0) ? caretPosition : editText.getSelectionStart();
                            editText.setText(previousText);
                            editText.setSelection(caret - 1);
                            return;
                        } else if (separatorCount > 0) {

                            // cut digits beyond the allowed number of decimals
                            int dotIndex = StringUtils.indexOf(textToSearch, decimalSeparator);
                            // Example: decimalDigits 2 and "12,345" give dotIndex 2, and 6 - 3 = 3
                            // > 2, so the text is cut to substring(0, 5) = "12,34".
                            if (s.length() - (dotIndex + 1) > decimalDigits) {
                                int start = dotIndex + 1;
                                String newText = textToSearch.substring(0, start + decimalDigits);

                                suppressNext = true;
                                int caretPos = editText.getSelectionStart();

                                editText.setText(newText);

                                // Keeps the caret inside the shortened text.
                                if (caretPos > newText.length()) {
                                    caretPos = newText.length();
                                }

                                editText.setSelection(caretPos);

                            }

                            // With one separator present, the callback ends here whether or not it
                            // cut the text.
                            return;

                        }


                    } else {
                        // This is the callback caused by the watcher's own setText.
                        suppressNext = false;
                    }
                }

            } catch (Exception e) {
                // Errors are printed and swallowed, leaving the text as it is.
                e.printStackTrace();
            }


        }

    }

    /**
     * Rewrites an IBAN as it is typed: upper case, letters and digits only, grouped by fours using
     * the BBAN length that iban4j gives for the country.
     */
    public class IbanTextWatcher implements TextWatcher {

        EditText editText;
        /**
         * Cleaned text from the last pass; comparing lengths with it tells typing apart from
         * deleting.
         */
        String previousText = "";
        /**
         * Set before this watcher's own setText; the onTextChanged that setText causes only
         * records the cleaned text.
         */
        boolean ignoreNextChange;

        IbanTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String mask = "##";

            // Drops spaces and every other non-alphanumeric character before the mask is applied.
            String cleanIban = stripNonAlphanumeric(s.toString().toUpperCase());

            // With under two characters there is no country yet, so the mask only takes two
            // letters.
            if (cleanIban.length() == 0 || cleanIban.length() == 1) {
                mask = "##";
            } else {
                CountryCode cCode = null;
                try {
                    // CountryCode.valueOf throws IllegalArgumentException for a name that is not
                    // in the enum; the mask then stays "##".
                    cCode = CountryCode.valueOf(cleanIban.substring(0, 2));
                } catch (IllegalArgumentException e) {
                    Logger.log(Logger.LogGroup.ACTION, TAG, "No country code for IBAN" + cleanIban);
                    cCode = null;
                }

                // country code and check digits, then the country's BBAN in groups of four
                BbanStructure bbanStructure = null;
                if (cCode != null) {
                    // The first group holds the country code and the check digits.
                    mask = "#### ";
                    bbanStructure = BbanStructure.forCountry(cCode);
                    if (bbanStructure != null) {
                        // The condition holds for i = 3, 7, 11 and so on, adding a space after
                        // each fourth BBAN character. Example: a BBAN length of 8 builds "####
                        // #### #### ".
                        for (int i = 0; i < bbanStructure.getBbanLength(); i++) {
                            mask += "#";
                            if ((i + 5) % 4 == 0) {
                                mask += " ";
                            }
                        }
                    }
                }
            }

            // The change caused by the setText below ends here.
            if (ignoreNextChange) {
                previousText = cleanIban;
                ignoreNextChange = false;
                return;
            }

            // A space from the mask is emitted while the text grows, or while it shrinks if
            // characters remain; after "DE12" is typed the result is "DE12 ", and deleting back to
            // four characters drops that trailing space.
            int i = 0;
            String formattedIbanUserVisible = "";
            for (char m : mask.toCharArray()) {
                if ((m != '#' && cleanIban.length() > previousText.length())
                        || (m != '#' && cleanIban.length() <= previousText.length() && cleanIban.length() != i)) {
                    formattedIbanUserVisible += m;
                    continue;
                }
                try {
                    // the first two characters are taken only if they are letters
                    if (i > 1 || Character.isLetter(cleanIban.charAt(i))) {
                        formattedIbanUserVisible += cleanIban.charAt(i);
                        i++;
                    }
                } catch (Exception e) {
                    // Reading past the cleaned text throws, which ends the formatting.
                    break;
                }
            }
            // Must be set before setText, because setText re-enters onTextChanged.
            ignoreNextChange = true;
            editText.setText(formattedIbanUserVisible);
            // The caret always moves to the end of the reformatted text.
            editText.setSelection(formattedIbanUserVisible.length());
        }

        String stripNonAlphanumeric(String string) {
            // Removes spaces, punctuation and every other character outside 0-9, a-z and A-Z.
            return string.replaceAll("[^0-9a-zA-Z]*", "");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Outside the "en" locale, turns every typed "." into ",".
     */
    class DecimalSeparatorWatcher implements TextWatcher {

        EditText editText;

        DecimalSeparatorWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                this.editText = gnEditText.getEditText();
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (!ObrolioLauncherApplication.getLocaleCode().equals("en")) {
                if (editText != null) {
                    if (s.toString().contains(".")) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(s.toString().replace(".", ","));

                        // Published before setText, so a DecimalInputWatcher running inside that
                        // setText can use it.
                        caretPosition = editText.getSelectionStart();

                        int selectionStartPrev = editText.getSelectionStart();

                        editText.setText(ssb);

                        // If that nested pass rejected a second separator, the caret it set stays;
                        // otherwise the position from before the replace is restored.
                        if (dotRejected) {
                            caretPosition = editText.getSelectionStart();
                            dotRejected = false;
                        } else {
                            caretPosition = selectionStartPrev;
                        }

                        // The saved position is applied only if it still fits the new text.
                        if (caretPosition <= editText.getText().length()) {
                            editText.setSelection(caretPosition);
                        }
                        // Reset to zero, the unset value, for the next edit.
                        caretPosition = 0;
                    }
                }
            }
        }
    }

    /**
     * Resolves an action on text change, waiting for a pause in typing while the field has focus.
     */
    class DelayedActionWatcher implements TextWatcher {

        private DelayHandler delayHandler = new DelayHandler();
        TreeNode action;
        private View view;

        DelayedActionWatcher(String key, String value, View view) {
            action = new TreeNode(key, value);
            action.setKey(key);
            action.setValue(value);
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits are ignored while ActionHandler is busy or launcher settings are changing.
            if (!ActionHandler.busy && !LayoutActivity.launcherSettingsChanging) {
                if (view.isFocused()) {
                    // while the field is focused the action waits until typing pauses
                    delayHandler.schedule(100L);
                } else {
                    // An unfocused field, for example one changed from code, resolves at once.
                    if (controller.whileActive) {
                        controller.whileActive = false;
                    }
                    controller.resolveAction(action, view);
                }
            }
        }

        /**
         * Uses the no-argument Handler constructor, which binds to the looper of the thread that
         * creates the watcher.
         */
        class DelayHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (controller.whileActive) {
                        controller.whileActive = false;
                    }
                    controller.resolveAction(DelayedActionWatcher.this.action, DelayedActionWatcher.this.view);
                } catch (Exception e) {
                    // Errors from the action are printed and swallowed.
                    e.printStackTrace();
                }
            }

            /**
             * Removing pending messages first restarts the timer, so after edits at 0, 60 and 120
             * ms the action runs once, at 220 ms.
             */
            public void schedule(long delayMillis) {
                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), delayMillis);
            }
        }
    }

    /**
     * Sorts flings into left or right swipes, writing the result to the outer swipeDirection.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets GestureDetector keep tracking the gesture, which onFling
            // needs.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                float diffY = e1.getY() - e2.getY();

                // More than 250 px of vertical travel cancels the swipe.
                if (Math.abs(diffY) > 250) {
                    swipeDirection = SWIPE_NONE;
                    return false;
                }

                // A swipe needs more than 120 px of horizontal travel at over 200 px/s. Example:
                // going from x 400 to x 250 at -900 px/s gives 150 > 120, so the swipe is left.
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    swipeDirection = SWIPE_LEFT;
                    return true;
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    swipeDirection = SWIPE_RIGHT;
                    return true;
                }

            } catch (Exception e) {
                // Errors are printed and treated as no fling.
                e.printStackTrace();
            }
            return false;

        }
    }

    /**
     * Lets one EditText run several watchers: each callback goes to every added watcher in the
     * order they were added.
     */
    class CompositeTextWatcher implements TextWatcher {

        ArrayList<TextWatcher> watchers = new ArrayList<>();

        void addWatcher(TextWatcher listener) {

            if (watchers == null) {
                watchers = new ArrayList<>();
            }

            // A watcher already in the list is not added twice, so it cannot run twice per change.
            if (!watchers.contains(listener)) {
                watchers.add(listener);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            for (TextWatcher watcher : watchers) {
                watcher.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            for (TextWatcher watcher : watchers) {
                watcher.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            for (TextWatcher watcher : watchers) {
                watcher.afterTextChanged(s);
            }
        }
    }
}
