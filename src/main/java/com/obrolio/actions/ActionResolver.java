/*
 * Turns configured "gn:" action keys into behaviour on Android views, in two phases. In the
 * binding phase a static table maps each tag key to a listener kind, and prepareEvents and
 * bindAction attach the matching listeners and text watchers from ViewBindings, which later call
 * back into this resolver. In the execution phase resolveAction dispatches a TreeNode by its key,
 * either to an ActionHandler method or by parsing the node's value into child actions and running
 * them through runActions. Boolean outcomes are left in lastResult, and evaluateIf combines these
 * per child in an mXparser expression to pick a branch. One shared instance holds the state that
 * nested calls read and overwrite in turn: lastResult, whileActive, pendingActions, the toast
 * timing switch and the static depth counter. Page-level helpers walk the views of the current
 * pager page to run back, resume, back-load, setup and removal hooks.
 */
package com.obrolio.actions;

import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DropdownData;
import com.obrolio.files.AppFiles;
import com.obrolio.layout.ViewCache;
import com.obrolio.logging.Logger;
import com.obrolio.services.ActionLoopTask;
import com.obrolio.services.ServiceRegistry;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.database.Flags;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.FingerprintUtils;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.SpeedLogger;
import com.obrolio.utils.ViewUtils;
import com.obrolio.utils.XmlUtils;
import com.obrolio.validation.ViewValidator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

/**
 * Single dispatcher for view actions, reached through getInstance because the constructor is
 * private. As a ProcessFinishListener it also receives result bundles from background processes
 * through processFinish.
 */
public class ActionResolver implements ProcessFinishListener {

	/**
	 * Maps a tag key such as "gn:act_setClick" to the listener kind that bindAction attaches for
	 * it. A key missing from the map gets no listener during binding, though resolveAction can
	 * still run it when it arrives as a TreeNode. The map is public, static and mutable.
	 */
	public static Map<String, String> actionListenerMap;
	
	/**
	 * Listener kind names, compared with equals in bindAction, so they only need to differ from
	 * one another. The NFC, GPS, QR, WiFi, BT, BLE, GSM and IME kinds have no branch in
	 * bindAction, so keys mapped to them attach nothing there.
	 */
	private static String onNfcReadName = "OnNfcReadListener";
	private static String gpsReadName = "GpsReadListener";
	private static String qrReadName = "QrReadListener";
	private static String onClickName = "OnClickListener";
	private static String onLongClickName = "OnLongClickListener";
	private static String onTouchName = "OnTouchListener";
	private static String onItemSelectedName = "OnItemSelectedListener";
	private static String onWifiReadName = "OnWiFiReadListener";
	private static String onBtReadName = "OnBTReadListener";
	private static String onBleReadName = "OnBLEReadListener";
	private static String onGsmReadName = "OnGSMReadListener";
	private static String autoName = "AutoListener";
	private static String onCheckName = "OnCheckListener";
	private static String onDatabaseChangeName = "OnDatabaseChangeListener";
	private static String onRadioCheckName = "OnRadioCheckListener";
	private static String imeName = "ImeListener";
	private static String autoCapitalizeName = "AutoCapitalizeListener";
	private static String onGnEditTextChangeName = "OnGnEditTextChangeListener";
	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static ActionResolver instance;
	private static String TAG = "com.obrolio.a.d";

	public List<ActionLoopTask> eventHandlers = new ArrayList<ActionLoopTask>();
	/**
	 * Actions held back by act_updateUIbreak or act_breakPoint. runActions creates the list lazily
	 * and only ever appends to it; it is public so the held-back actions can be read and run from
	 * outside this class.
	 */
	public List<TreeNode> pendingActions;
	/**
	 * Flipped by each act_toast. While it is true, every resolved action records its duration; see
	 * the timing block at the end of resolveAction.
	 */
	private boolean toastToggle = false;

    /**
     * Chooses which back tag runBackActions fires: HARDWARE fires gn:act_setHardwareBack, LOGIC
     * fires gn:act_setGoLayoutBack and ALL fires gn:act_setBack.
     */
    public enum BackScope {
        HARDWARE, LOGIC, ALL
    }

    /**
     * Performs nearly every concrete action. It is built with a reference to this resolver so that
     * its work can call back into it.
     */
    private ActionHandler widgetActions;
    /**
     * Marks that toast timings have been recorded and still need to be logged once the toggle
     * turns off.
     */
    boolean actionBlocked = false;
    private boolean autoCapitalizeEnabled = false;
    /**
     * Boolean outcome of the most recent condition-like action. Actions that do not assign it keep
     * the previous value, and evaluateIf reads it after every child it runs.
     */
    boolean lastResult = false;
    /**
     * Set by act_while. At its next iteration runActions sees the flag, clears it and returns, so
     * the rest of that list is skipped.
     */
    public boolean whileActive = false;
    public boolean customFlag = false;
    public boolean extraFlag = false;
    /**
     * Set to true by act_blockBack; nothing in this class resets it.
     */
    public boolean blockBack = false;
	
	static {
		// Filled once when the class loads. The keys are written exactly as they appear in a
		// view's tag map.
		actionListenerMap = new HashMap<String, String>();
		actionListenerMap.put("gn:" + "act_toLayoutClick", onClickName);
		actionListenerMap.put("gn:" + "act_toLayoutLongClick", onLongClickName);
		actionListenerMap.put("gn:" + "act_toLayoutSwipe", onTouchName);
		actionListenerMap.put("gn:" + "act_data_write", onClickName);
		actionListenerMap.put("gn:" + "act_update", onClickName);
		actionListenerMap.put("gn:" + "act_query", onClickName);
		actionListenerMap.put("gn:" + "act_queryItemSelect", onItemSelectedName);
		actionListenerMap.put("gn:" + "act_pull_from_server", onClickName);
		actionListenerMap.put("gn:" + "act_push_to_server", onClickName);
		
		// event bindings
		actionListenerMap.put("gn:" + "act_setOnNfc", onNfcReadName);
		actionListenerMap.put("gn:" + "act_setOnGps", gpsReadName);
		// network reads
		actionListenerMap.put("gn:" + "act_setOnWiFi", onWifiReadName);
		actionListenerMap.put("gn:" + "act_setOnBT", onBtReadName);
		actionListenerMap.put("gn:" + "act_setOnBLE", onBleReadName);
		actionListenerMap.put("gn:" + "act_setOnGSM", onGsmReadName);
		actionListenerMap.put("gn:" + "act_toLayoutItemSelect", onItemSelectedName);

		// widget events
		actionListenerMap.put("gn:" + "act_setClick", onClickName);
		actionListenerMap.put("gn:" + "act_setLongClick", onLongClickName);
		actionListenerMap.put("gn:" + "act_setItemSelect", onItemSelectedName);
		// login action
		actionListenerMap.put(GnLogin.ACTION_TO_LAYOUT_LOGIN, GnLogin.ACTION_TO_LAYOUT_LOGIN);
		// act_validate maps to the auto kind, so validation is attached as text watchers or item
		// selection and fires while the user edits, not on a click.
		actionListenerMap.put("gn:" + "act_validate", autoName);
		actionListenerMap.put("gn:" + "act_validateScreen", onClickName);
		actionListenerMap.put("gn:" + "act_goLayoutBack", onClickName);
		actionListenerMap.put("gn:" + "act_setCheck", onCheckName);

		actionListenerMap.put("gn:" + "act_setOnQr", qrReadName);
		actionListenerMap.put("gn:" + "imeOptions", imeName);
		actionListenerMap.put("gn:" + "act_setOnDbChange", onDatabaseChangeName);
		// autoAdjustHeight only installs a text watcher on a GnEditText; see the
		// onGnEditTextChangeName branch.
		actionListenerMap.put("gn:" + "autoAdjustHeight", onGnEditTextChangeName);
		actionListenerMap.put("gn:" + "act_setRadioCheck", onRadioCheckName); // radio group check action
		
		actionListenerMap.put("gn:" + "autoCapitalize", autoCapitalizeName);
	}

	/**
	 * Reads "autoCapitalize" from common.xml in the app config directory. Boolean.parseBoolean
	 * yields true only for "true", ignoring case, so a missing or different value leaves
	 * auto-capitalize off for every later bind.
	 */
	private ActionResolver() {
		widgetActions = new ActionHandler(this);
		File commonFile = AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml");
		String autoCapitalize = XmlUtils.getStringResource(commonFile, "autoCapitalize");
		this.autoCapitalizeEnabled = Boolean.parseBoolean(autoCapitalize);
	}
	
	/**
	 * Lazily creates the shared instance. The first call also performs the config file read done
	 * by the constructor.
	 */
	public static ActionResolver getInstance() {
		if (instance == null) {
			instance = new ActionResolver();
		}
		return instance;
	}

	/**
	 * Gives lifecycle widgets a reference to this resolver as their global event handler. Any
	 * other view is left untouched.
	 */
	public void registerLifeCycle(View v) {
		if (v instanceof GnWidgetLifeCycle) {
			GnWidgetLifeCycle widget = (GnWidgetLifeCycle)v;
			widget.setGlobalEventHandlerReference(this);
		}
	}

	/**
	 * Binds every tag key of the group and its descendants (list rows built outside LayoutParser).
	 */
	public void prepareEvents(ViewGroup group) {
		// collectViews gathers the descendants of the group. The group itself is added afterwards
		// so that its own tag keys are bound as well.
		List<View> views = ViewUtils.collectViews(group, new ArrayList<View>());
		views.add(group);
		for (View view : views) {
			registerLifeCycle(view);
			if (view.getTag() instanceof Map) {
				// Iterates over a copy of the tag map because bindAction can put a new key into
				// the same map (GnBankDetails gains gn:act_validate). Iterating the original map
				// while that happens would be a concurrent modification. Keys and values are
				// turned into strings with String.valueOf, so a null value becomes "null".
				for (Map.Entry<?, ?> entry : new HashMap<>((Map<?, ?>) view.getTag()).entrySet()) {
					bindAction(view, String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
		}
	}

	/**
	 * Attaches behaviour for one tag key and its value. All listeners made in one call share a
	 * single ViewBindings. The auto-capitalize and bank-details steps run on every call, whatever
	 * the key, before the key-specific branch is chosen.
	 */
	public void bindAction(final View v, String actionType, String actionValue) {
		final ViewBindings bindings = new ViewBindings(this);
		// Final copies so that the delayed Runnables below can capture the key and value.
		final String key = actionType;
		final String val = actionValue;
		
		// With the global setting on, the capitalize flag of edit widgets is forced on before
		// bindAutoCapitalize checks it. Each call adds its own capitalize watcher.
		if (this.autoCapitalizeEnabled) {
			if (v instanceof GnEditText) {
				GnEditText gned = (GnEditText) v;
				gned.isAutoCapitalize = true;
			}
			if (v instanceof GnAutoCompleteTextView) {
				GnAutoCompleteTextView gned = (GnAutoCompleteTextView) v;
				gned.isAutoCapitalize = true;
			}
			bindAutoCapitalize(bindings, v);
		}
		// GnBankDetails always gets an IBAN text validator, unless a required or IBAN validator is already configured
		if ((v instanceof GnBankDetails  // no act_validate tag
		 			&& !ArrayUtils.hasTagKey("gn:act_validate", v.getTag())) 
			|| (v instanceof GnBankDetails && ArrayUtils.hasTagKey("gn:act_validate", v.getTag()) // act_validate without a required or IBAN validator
				&& !ArrayUtils.getTagValue("gn:act_validate", v.getTag()).contains("[name:RequiredValidator]")
				&& !ArrayUtils.getTagValue("gn:act_validate", v.getTag()).contains("[inputType=IBAN]"))) {
			((HashMap<String, String>)v.getTag()).put("gn:act_validate", "[name:TextValidator],[inputType=IBAN]");
			// The tag is rewritten first. A later bindAction call on the same view then finds
			// "[inputType=IBAN]" in act_validate and skips this whole block.
			final ViewBindings.CompositeTextWatcher watcher = bindings.new CompositeTextWatcher();
			// The watchers are attached 50 ms later on the main looper. If the widget's fields
			// still do not exist at that point, the Runnable returns and nothing is attached;
			// there is no second attempt.
			Handler handler = new Handler(StorageHandler.getInstance().getContext().getMainLooper());
			Runnable fillTitles = new Runnable() {
				@Override
				public void run() {
					if (!((GnBankDetails)v).hasFields()) return;
					// One composite is shared by the IBAN and BIC fields, so an edit in either
					// field triggers the IBAN validation action on the whole widget.
					watcher.addWatcher(bindings.new DelayedActionWatcher("gn:act_validate", "[name:TextValidator],[inputType=IBAN]", v));
					((GnBankDetails)v).getGnEditTextIBAN().getEditText().addTextChangedListener(watcher);
					((GnBankDetails)v).getGnEditTextBIC().getEditText().addTextChangedListener(watcher);
				}
			};
			handler.postDelayed(fillTitles, 50);
		}
		
		// Keys that are not in the map, and a null map, fall through without binding anything.
		if (actionListenerMap != null && actionListenerMap.get(key) != null)
		{
			// A View holds only one click listener. If two click-mapped keys on the same view are
			// bound, the key bound last wins, and prepareEvents binds them in HashMap order.
			if (actionListenerMap.get(key).equals(onClickName)) {
				v.setOnClickListener(bindings.new ClickListener(key, val));
			} else if (actionListenerMap.get(key).equals(onLongClickName)) {
				v.setOnLongClickListener(bindings.new LongClickListener(key, val));
			} else if (actionListenerMap.get(key).equals(onTouchName)) {
				// Swipe layout changes are detected through a touch listener, which replaces any
				// touch listener set earlier.
				v.setOnTouchListener(bindings.new SwipeTouchListener(key, val));
			} else if (actionListenerMap.get(key).equals(onItemSelectedName)) {
				((AdapterView)v).setOnItemSelectedListener(bindings.new ItemSelectedListener(key, val, new ViewValidator(this)));
			} else if (actionListenerMap.get(key).equals(onGnEditTextChangeName)) {
				// Only a GnEditText gets the watcher. The composite stays empty unless auto-adjust
				// height is on.
				final ViewBindings.CompositeTextWatcher watcher = bindings.new CompositeTextWatcher();
				if (v instanceof GnEditText) {
					GnEditText ged = (GnEditText)v;
					if (ged.isAutoAdjustHeight()) {
						// Goes on the inner EditText, not on the GnEditText wrapper.
						watcher.addWatcher(bindings.new HintToggleWatcher(ged));
					}
					ged.getEditText().addTextChangedListener(watcher);
				}
			} else if (actionListenerMap.get(key).equals(autoCapitalizeName)) {
				// The watcher is installed only when the widget's own isAutoCapitalize flag is
				// set; see bindAutoCapitalize.
				bindAutoCapitalize(bindings, v);
			} else if (actionListenerMap.get(key).equals(onCheckName)) {
				((CheckBox)v).setOnCheckedChangeListener(bindings.new CheckedChangeListener(key, val));
			} else if (actionListenerMap.get(key).equals(onDatabaseChangeName)) {
				// database change listeners are not bound to views
			} else if (actionListenerMap.get(key).equals(onRadioCheckName)) {
				// Only a GnRadioGroup that does not itself implement the checked-change interface
				// gets the listener. A group that acts as its own listener keeps that role.
				if (v instanceof GnRadioGroup && !(v instanceof RadioGroup.OnCheckedChangeListener)) {
					((GnRadioGroup)v).setOnCheckedChangeListener(
							bindings.new RadioCheckListener(key, val, v)
					);
				}
			} else if (actionListenerMap.get(key).equals(autoName)) {
				// Chooses watchers by widget type. The instanceof checks run in order, so a plain
				// EditText takes the first branch and is bound at once without delay.
				final ViewBindings.CompositeTextWatcher watcher = bindings.new CompositeTextWatcher();
				if (v instanceof EditText) {
					watcher.addWatcher(bindings.new DelayedActionWatcher(key, val, v));
					((EditText) v).addTextChangedListener(watcher);
				} else if (v instanceof GnEditText) {
					GnEditText gned = (GnEditText) v;
					// Phone formatting with a fixed country code is added only when the widget's
					// data type value is "phoneNumbers"; a null data type skips it.
					if (gned.getDataType() != null && gned.getDataType().getValue().equals("phoneNumbers")) {
						watcher.addWatcher(new PhoneNumberFormattingTextWatcher("DE"));
					}

					// Input types are compared exactly, so only three combinations match: number,
					// number+decimal, and number+signed+decimal. For example, TYPE_CLASS_NUMBER |
					// TYPE_NUMBER_FLAG_SIGNED without the decimal flag gets no separator watcher.
					if (
							(gned.getEditText().getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL))
									|| (gned.getEditText().getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL))
									|| (gned.getEditText().getInputType() == InputType.TYPE_CLASS_NUMBER)
					) {
						watcher.addWatcher(bindings.new DecimalSeparatorWatcher(v));
						// The decimal-count limit is added only when the view's tag has
						// gn:maxNumberOfDecimals.
						if (ArrayUtils.hasTagKey("gn:maxNumberOfDecimals", v.getTag())) {
							watcher.addWatcher(bindings.new DecimalInputWatcher(v));
						}
					}

					// This branch casts the context to LayoutActivity, so it needs the activity to
					// be the stored context; the bank branch only needs a context.
					Handler handler = new Handler(((LayoutActivity) StorageHandler.getInstance().getContext()).getMainLooper());
					Runnable fillTitles = new
							Runnable() {
								@Override
								public void run() {
									// The action watcher is added last, and the composite is
									// attached inside this Runnable. So the phone and number
									// watchers added earlier also only start working after the 50
									// ms delay.
									watcher.addWatcher(bindings.new DelayedActionWatcher(key, val, v));
									((GnEditText)v).getEditText().addTextChangedListener(watcher);
								}
							};
					handler.postDelayed(fillTitles, 50);

				} else if (v instanceof GnDropDown) {
					AdapterView spinner = (AdapterView)v;
					// An item-selected listener that is already set, for example from
					// act_setItemSelect, is kept. Whichever key binds first therefore decides the
					// listener.
					if (spinner.getOnItemSelectedListener() == null) {
						spinner.setOnItemSelectedListener(bindings.new ItemSelectedListener(key, val, new ViewValidator(this)));
					}
				} else if (v instanceof GnBankDetails) {
					// The IBAN field gets watcher2 (IBAN handling plus the action), while the BIC
					// field gets watcher (the action only). Both actions run against the whole
					// GnBankDetails view.
					final ViewBindings.CompositeTextWatcher watcher2 = bindings.new CompositeTextWatcher();
					Handler handler = new Handler(StorageHandler.getInstance().getContext().getMainLooper());
					Runnable fillTitles = new
							Runnable() {
								@Override
								public void run() {
									// Same guard as above: when the fields do not exist yet,
									// nothing is attached.
									if (!((GnBankDetails)v).hasFields()) return;
									ViewBindings.IbanTextWatcher itw = bindings.new IbanTextWatcher(((GnBankDetails)v).getGnEditTextIBAN().getEditText());
									watcher2.addWatcher(itw);
									watcher2.addWatcher(bindings.new DelayedActionWatcher(key, val, v));
									watcher.addWatcher(bindings.new DelayedActionWatcher(key, val, v));
									((GnBankDetails)v).getGnEditTextIBAN().getEditText().addTextChangedListener(watcher2);
									((GnBankDetails)v).getGnEditTextBIC().getEditText().addTextChangedListener(watcher);
								}
							};
					handler.postDelayed(fillTitles, 50);
				}
			}
		}
	}
	
	/**
	 * Adds a capitalize watcher to the inner text field of a GnAutoCompleteTextView or GnEditText,
	 * but only when that widget's isAutoCapitalize flag is true. Other views are ignored.
	 */
	private void bindAutoCapitalize(ViewBindings bindings, View v) {
		final ViewBindings.CompositeTextWatcher watcher = bindings.new CompositeTextWatcher();
		if (v instanceof GnAutoCompleteTextView) {
			GnAutoCompleteTextView gged = (GnAutoCompleteTextView) v;
			if (gged.isAutoCapitalize) {
				watcher.addWatcher(bindings.new CapitalizeTextWatcher());
				((GnAutoCompleteTextView) v).getAutoCompleteTextView().addTextChangedListener(watcher);				
			}			
		} else if (v instanceof GnEditText) {
			GnEditText ged = (GnEditText) v;
			if (ged.isAutoCapitalize) {
				watcher.addWatcher(bindings.new CapitalizeTextWatcher());
				((GnEditText) v).getEditText().addTextChangedListener(watcher);				
			}
		}
	}

	/**
	 * Only the "document" entry of the bundle is used. When present, its text is shown as an error
	 * dialog; a bundle without it causes nothing.
	 */
	@Override
	public void processFinish(Bundle result) {
		if (result.getString("document") != null) {
			DialogHelper.showErrorDialogWithFlags(result.getString("document"), false, true);
		}
	}

    /**
     * Nesting level of resolveAction calls, used only for log indentation. It is increased on
     * entry and decreased once the action's dispatch and logging are done.
     */
    static int actionDepth = 0;
    private int currentDepth;

    /**
     * Central dispatcher. It returns early when the stored context is not a LayoutActivity, or
     * when a restore is running. Otherwise it picks exactly one branch by the node's key, either
     * calling ActionHandler or running the node's parsed children, and then writes timing and
     * hierarchy logs. Condition-like branches store their outcome in lastResult.
     */
    public void resolveAction(TreeNode action, View v) {
        // Start time used for the SPEED log lines and for the toast timing record.
        long start = System.currentTimeMillis();
        if (StorageHandler.getInstance().getContext() == null || !(StorageHandler.getInstance().getContext() instanceof LayoutActivity)) {
            Logger.log(Logger.LogGroup.ACTION, TAG, "StorageHandler.getInstance().getContext() is not LayoutActivity!");
            return;
        }
        LayoutActivity activity = (LayoutActivity) StorageHandler.getInstance().getContext();
        if (action != null) {
            if (v != null && v.getTag() != null) {
                ArrayUtils.getTagValue("android:id", v.getTag());
            }
            // Checked before actionDepth is increased, so a skipped action leaves the counter
            // unchanged.
            if (Flags.restoreInProgress) {
                Logger.log(Logger.LogGroup.SERVICE, TAG, "Restore in progress, action skipped: " +action.getKey());
                return;
            }
            actionDepth++;
            try {
                // Indentation is two spaces per level. At depth 3 the format is "%6s", which
                // yields six spaces in front of the key. If formatting throws, the line is logged
                // without indentation.
                String depth = String.format("%" + actionDepth*2 + "s", "");
                Logger.log(Logger.LogGroup.ACTION, TAG, "actionSystemHierarchy: " + depth + action.getKey() + " - " + action.getValue());
            } catch (Exception e) {
                Logger.log(Logger.LogGroup.ACTION, TAG, "actionSystemHierarchy: " + action.getKey() + " - " + action.getValue());
            }

            Logger.log(Logger.LogGroup.SPEED, TAG, "actionResolver START " + (action.getKey() != null? action.getKey() : "") + ": " + (System.currentTimeMillis() - start) / 1000d);
            // The branches are tested in order and the first match wins, so the order matters. The
            // generic act_validate and act_set checks further down sit after the specific keys
            // they would otherwise catch.
            if (action.getKey().equals("gn:" + "act_toLayoutClick")
                    || action.getKey().equals("gn:" + "act_toLayoutLongClick")
                    || action.getKey().equals("gn:" + "act_toLayoutSwipe")) {
                // Click, long-click and swipe layout switches share one handler, and its success
                // goes to lastResult.
                lastResult = widgetActions.switchLayout(action, v);
            } else if (action.getKey().equals("gn:act_queryWiFiFingerprint")) {
                // The four fingerprint queries share one method and differ only in the event type
                // passed.
                lastResult = widgetActions.runFingerprint(action, v, FingerprintUtils.EventType.WIFI);
            } else if (action.getKey().equals("gn:act_queryBTFingerprint")) {
                lastResult = widgetActions.runFingerprint(action, v, FingerprintUtils.EventType.BT);
            } else if (action.getKey().equals("gn:act_queryBLEFingerprint")) {
                lastResult = widgetActions.runFingerprint(action, v, FingerprintUtils.EventType.BLE);
            } else if (action.getKey().equals("gn:act_queryGSMFingerprint")) {
                lastResult = widgetActions.runFingerprint(action, v, FingerprintUtils.EventType.GSM);
            } else if (action.getKey().equals("gn:act_developerTestingAction")) {
                // A no-op call that leaves lastResult unchanged.
                widgetActions.doNothing(action, v);
            } else if (action.getKey().equals("gn:act_rawQueryToWidget")) {
                lastResult = widgetActions.runQuery(action, v, null);
            } else if (action.getKey().equals("gn:act_rawWriteValues")) {
                lastResult = widgetActions.rawWrite(action, v);
            } else if (action.getKey().equals("gn:act_rawQueryToWidgets")) {
                lastResult = widgetActions.runQuery(action, v, null);
            } else if (action.getKey().equals("gn:act_rawUpdateValues")) {
                lastResult = widgetActions.runUpdate(action, v);
            } else if (action.getKey().equals("gn:act_data_write")) {
                lastResult = widgetActions.rawWrite(action, v);
            } else if (action.getKey().equals("gn:act_update")) {
                lastResult = widgetActions.runUpdate(action, v);
            } else if (action.getKey().equals("gn:act_query") || action.getKey().equals("gn:act_queryItemSelect")) {
                lastResult = widgetActions.runQuery(action, v, null);
            } else if (action.getKey().equals("gn:act_pull_from_server") || action.getKey().equals("gn:act_push_to_server")) {
                // Pull and push both start the same sync and leave lastResult unchanged.
                StorageHandler.getInstance().startSync();
            } else if (action.getKey().equals("gn:act_rawBulkUpdateValues")) {
                lastResult = widgetActions.updateEntries(action, v);
            } else if (action.getKey().equals("gn:act_loadPointer")) {
                widgetActions.setPointerFromEditText(action, v);
            } else if (action.getKey().equals("gn:act_hasTableRights")) {
                lastResult = widgetActions.checkCrudAccess(action, v);
            } else if (action.getKey().equals("gn:act_isChecked")) {
                lastResult = widgetActions.checkBoxChecked(action, v);
            } else if (action.getKey().equals("gn:act_saveToVariable")) {
                widgetActions.saveValueToVariable(action, v);
            } else if (action.getKey().equals("gn:act_table_exists")) {
                lastResult = widgetActions.hasDataRequest(action, v);
            } else if (action.getKey().equals("gn:act_copyDropdownSelectedArrayValue")) {
                widgetActions.setTextFromDropdown(action, v);
            } else if (action.getKey().equals("gn:act_getObrolioUserNameToTarget")) {
                widgetActions.copyUserNameToTarget(action, v);
            } else if (action.getKey().equals("gn:act_trigger")) {
                widgetActions.triggerAction(action, v);
            } else if (action.getKey().equals("gn:act_setAsync")) {
                widgetActions.runBackgroundService(action, v);
            } else if (action.getKey().equals("gn:act_setOnNfc")) {
                // Timings are cleared at each NFC trigger; act_beforeLoad logs whatever has been
                // collected since then.
                SpeedLogger.clearTimings();
                SpeedLogger.clearAltTimings();
                SpeedLogger.clearExtraTimings();
                // The scan runs only while NFC handling is enabled (act_nfcEnabled) and the view's
                // own tag carries act_setOnNfc. It needs a non-null view.
                if (widgetActions.isEnabled() && ArrayUtils.getTagValue("gn:act_setOnNfc", v.getTag()) != null) {
                    widgetActions.scanNfc(action, v);
                }
            } else if (action.getKey().equals("gn:act_setOnWiFi")) {
                // The network scans also require the view's own tag to carry the same key. A node
                // built for a view that lacks that tag does nothing.
                if (ArrayUtils.getTagValue("gn:act_setOnWiFi", v.getTag()) != null) {
                    widgetActions.scanWifi(action, v);
                }
            } else if (action.getKey().equals("gn:act_setOnBT")) {
                if (ArrayUtils.getTagValue("gn:act_setOnBT", v.getTag()) != null) {
                    widgetActions.scanBluetooth(action, v);
                }
            } else if (action.getKey().equals("gn:act_setOnBLE")) {
                if (ArrayUtils.getTagValue("gn:act_setOnBLE", v.getTag()) != null) {
                    widgetActions.scanBle(action, v);
                }
            }  else if (action.getKey().equals("gn:act_setOnGSM")) {
                if (ArrayUtils.getTagValue("gn:act_setOnGSM", v.getTag()) != null) {
                    widgetActions.scanGsm(action, v);
                }
            }  else if (action.getKey().equals("gn:act_setOnGps")) {
                // Event-container keys only parse their value into child actions and run them on
                // the same view.
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnFocusLost")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnQr")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:" + "act_toLayoutItemSelect"))
			{
				// The node's value is replaced by the selected DropdownData value before the
				// switch, so the node itself is changed. The view must be an AdapterView whose
				// selected item is a DropdownData. Unlike the click switch, the result is not
				// stored in lastResult.
				action.setValue(((DropdownData)((AdapterView)v).getSelectedItem()).getValue().toString());
				widgetActions.switchLayout(action, v);
			} else if (action.getKey().equals("gn:act_beforeLoad")) {
                // Logs the timings gathered since the last NFC trigger cleared them, then runs the
                // child actions.
                SpeedLogger.logTimings();
                SpeedLogger.logAltTimings();
                SpeedLogger.logExtraTimings();
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_afterLoad")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setClick")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setLongClick")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setItemSelect")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setCheck")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setRadioCheck")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_calculate")) {
                widgetActions.calculate(action, v);
            } else if (action.getKey().equals("gn:act_lockScreenOrientation")) {
                widgetActions.setOrientation(action, v);
            } else if (action.getKey().equals("gn:act_fill_dropdown")) {
                widgetActions.fillDropdown(action, v);
            } else if (action.getKey().equals("gn:act_convertTimestampToFormat")) {
                widgetActions.convertTimestampToDateFormat(action, v);
            } else if (action.getKey().equals("gn:act_copyDataFromRow")) {
                widgetActions.copyValue(action.getValue(), v);
            } else if (action.getKey().equals("gn:act_setViewState")) {
                widgetActions.setViewEnabled(action.getValue(), v);
            } else if (action.getKey().equals("gn:act_showDialog")) {
                widgetActions.showScrollDialog(action, v);
            } else if (action.getKey().equals("gn:act_showDateTimeDialog")) {
                widgetActions.showDateTimeDialog(action, v);
            } else if (action.getKey().equals("gn:act_setSrcImage")) {
                widgetActions.setImage(action.getValue(), v);
            } else if (action.getKey().equals("gn:act_startChrono")) {
                widgetActions.startChronometer(action, v);
            } else if (action.getKey().equals("gn:act_resetChrono")) {
                widgetActions.resetChronometer(action, v);
            } else if (action.getKey().equals("gn:act_stopChrono")) {
                widgetActions.stopChronometer(action, v);
            } else if (action.getKey().equals("gn:act_setChrono")) {
                widgetActions.setChronometerTime(action, v);
            }  else if (action.getKey().equals("gn:act_hideKeyboard")) {
                // Static call that needs neither the node nor the view.
                ActionHandler.hideKeyboard();
            } else if (action.getKey().equals("gn:act_reloadAutoFilledWidgets")) {
                widgetActions.clearEditTexts(action, v);
            } else if (action.getKey().equals("gn:act_createObrolioShortcuts")) {
                widgetActions.resetState();
            } else if (action.getKey().equals("gn:act_setWinBgd")) {
                widgetActions.setWindowBackground(action, v);
            } else if (action.getKey().equals("gn:act_cleanWidgets")) {
                widgetActions.refreshWidgets(action.getValue(), v);
            } else if (action.getKey().equals("gn:act_updateLstRowColumnFromWidget")) {
                widgetActions.updateRowColumn(action, v);
            } else if (action.getKey().equals("gn:act_setBack")
                    || action.getKey().equals("gn:act_setGoLayoutBack")
                    || action.getKey().equals("gn:act_setHardwareBack")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_backLoad")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setupWidget")) {
				((GnWidgetLifeCycle)v).setupWidget();
            } else if (action.getKey().equals("gn:act_rawQueryCountToTarget")) {
                lastResult = widgetActions.runCountQuery(action, v);
            } else if (action.getKey().equals(GnMediaAction.ACTION_SET_AFTER_MEDIA_TAKEN)) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK)) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnDeleteRowClick")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setAfterRowDeleted")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals(GnCaptureSignature.ACTION_SET_AFTER_SIGNATURE_TAKEN)) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals(GnCaptureSignatureEmbedded.ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN)) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_toast")) {
                // The toggle flips before the toast is shown, so this toast's own duration is the
                // first one recorded when timing starts.
                toastToggle = !toastToggle;
                widgetActions.showToast(action, v);
            } else if (action.getKey().equals("gn:act_widgetContent")) {
                lastResult = widgetActions.evaluateCondition(action, v);
            } else if (action.getKey().equals("gn:act_isIdenticalFile")) {
                lastResult = widgetActions.isFileUnchanged(action, v);
            } else if (action.getKey().equals("gn:act_storeFileInfo")) {
                lastResult = widgetActions.saveFileStamp(action, v);
            } else if (action.getKey().equals("gn:act_copyData")) {
                widgetActions.copyValue(action.getValue(), v);
            } else if (action.getKey().equals("gn:act_goLayoutBack")) {
                widgetActions.goLayoutBack(action, v);
            } else if (action.getKey().equals("gn:act_refreshEnListView")) {
                widgetActions.clearEditTexts(action, v);
            } else if (action.getKey().equals("gn:act_hideWidgets")) {
                widgetActions.hideViewsById(action, v);
            } else if (action.getKey().equals("gn:act_showWidgets")) {
                widgetActions.showViewsById(action, v);
            } else if (action.getKey().equals("gn:act_setSelectedItem")) {
                widgetActions.selectWidget(action, v);
            } else if (action.getKey().equals("gn:act_break")) {
                widgetActions.setControlFlag(action, v);
            } else if (action.getKey().equals("gn:act_updateUIbreak")) {
                widgetActions.delayUpdate(action, v);
            } else if (action.getKey().contains("gn:act_validate") && !action.getKey().equals("gn:act_validateScreen")) {
                // Any key that contains gn:act_validate, apart from act_validateScreen, validates
                // the single view. A key with a suffix after it also lands here.
                lastResult = widgetActions.validate(v);
            } else if (action.getKey().equals("gn:act_validateScreen")) {
                lastResult = widgetActions.validateFields(v, action.getValue());
            } else if (action.getKey().equals("gn:act_debug")) {
                widgetActions.setDebugMode(action, v);
            } else if (action.getKey().equals("gn:act_sendEmail")) {
                widgetActions.sendEmailWithAlert(v, action.getValue());
            } else if (action.getKey().equals("gn:act_showProgressDialog")) {
                widgetActions.showProgressDialog(v, action.getValue());
                // The dialog is shown first. runDelayedActions then runs the node's sub-actions
                // after a short pause on a background thread, which gives the dialog time to
                // appear.
                runDelayedActions(v, "gn:act_showProgressDialog", action.getSubNodes());
            } else if (action.getKey().equals("gn:act_hideProgressDialog")) {
                widgetActions.dismissProgressDialog();
            } else if (action.getKey().equals("gn:act_changeProgressDialog")) {
                widgetActions.setProgressValue(action.getValue());
                runDelayedActions(v, "gn:act_changeProgressDialog", action.getSubNodes());
            } else if (action.getKey().equals("gn:act_widgetContentJoin")) {
                widgetActions.setConcatenatedData(action, v);
            } else if (action.getKey().equals("gn:act_showSingleChoiceDialog")) {
                widgetActions.showSingleChoiceDialog(v, action.getValue());
            } else if (action.getKey().equals("gn:act_nfcEnabled")) {
                widgetActions.setEnabled(action.getValue());
            } else if (action.getKey().equals("gn:event_afterAlertingDialogClosed")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_showYesNoDialog")) {
                widgetActions.showYesNoDialog(action, v);
            } else if (action.getKey().equals("gn:event_afterYesNoDialogYes")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:event_afterYesNoDialogNo")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:event_afterDropdownClosed")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_blockBack")) {
                // Sets the back-blocking flag; nothing in resolveAction resets it.
                blockBack = true;
            } else if (action.getKey().equals("gn:act_scrollTo")) {
                widgetActions.scrollToView(v, action);
            } else if (action.getKey().equals("gn:act_performClick")) {
                widgetActions.clickView(v, action);
            } else if (action.getKey().equals("gn:act_disableWidget")) {
                widgetActions.disableWidgets(action, v);
            } else if (action.getKey().equals("gn:act_enableWidget")) {
                widgetActions.enableWidgets(action, v);
            } else if (action.getKey().equals("gn:act_callPhone")) {
                widgetActions.callNumber(action, v);
            } else if (action.getKey().equals("gn:act_sendEmailIntent")) {
                widgetActions.sendEmail(action, v);
            } else if (action.getKey().equals("gn:act_getVariableToWidget") || action.getKey().equals("gn:act_getVariable")) {
                widgetActions.getVariableToWidget(action, v);
            } else if (action.getKey().equals("gn:act_setVariable")) {
                widgetActions.setVariableFromWidget(action, v);
            } else if (action.getKey().equals("gn:act_resetVariables")) {
                widgetActions.resetVariables(action, v);
            } else if (action.getKey().equals("gn:act_printVariable")) {
                // no-op
            } else if (action.getKey().equals("gn:act_setTimestampToVar")) {
                widgetActions.setTimestampToVariable(action, v);
            } else if (action.getKey().equals("gn:act_blinkView")) {
                widgetActions.blinkText(action, v);
            } else if (action.getKey().equals("gn:act_set") ||
                    (action.getKey().contains("gn:act_set") && isSettingAction(action.getKey()))) {
                // Handles exactly gn:act_set, or gn:act_set followed by a part that
                // NumberUtils.isNumeric accepts; for "gn:act_set2" that part is "2". Keys such as
                // gn:act_setOnDate reach their own branches below only when that check rejects
                // their suffix.
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnTypingStart")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnTypingEnd")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnScrollEnd")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_joinTextualValues")) {
                widgetActions.setConcatenatedData(action, v);
            } else if (action.getKey().equals("gn:act_checkDoubleBack")) {
                // Double-press detection for back, stored as a condition result.
                lastResult = widgetActions.isDoubleBackPress();
            } else if (action.getKey().equals("gn:act_playSoundFromTarget")) {
                widgetActions.playMedia(action, v);
            } else if (action.getKey().equals("gn:act_nfcWidgetSoundChange")) {
                widgetActions.setNfcFile(action, v);
            } else if (action.getKey().equals("gn:act_changeText")) {
                widgetActions.setTextValue(action, v);
            } else if (action.getKey().equals("gn:act_startFingerprint")) {
                widgetActions.startLocation(action, v);
            } else if (action.getKey().equals("gn:act_stopFingerprint")) {
                widgetActions.stopLocation(action, v);
            } else if (action.getKey().equals("gn:act_setOnDate")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnDateTime")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_isMiddleRow")) {
                lastResult = widgetActions.isMiddleRowIndex(action, v);
            } else if (action.getKey().equals("gn:act_isLastRow")) {
                lastResult = widgetActions.isLastRowIndex(action, v);
            } else if (action.getKey().equals("gn:act_rowsSize")) {
                widgetActions.storeRowsSize(action, v);	
            } else if (action.getKey().equals("gn:act_getVariables")) {
                widgetActions.assignVariables(action, v);
            } else if (action.getKey().equals("gn:act_getRow")) {
                widgetActions.getRowValues(action, v);
            } else if (action.getKey().equals("gn:act_addData")) {
                widgetActions.mergeDataChanges(action, v);
            } else if (action.getKey().equals("gn:act_getListDifferences")) {
                widgetActions.excludeRows(action, v);
            } else if (action.getKey().equals("gn:act_forEach")) {
                widgetActions.runForEach(action, v);
            } else if (action.getKey().equals("gn:act_debug_print")) {
                widgetActions.debugPrint(action, v);
            } else if (action.getKey().equals("gn:act_getRowIndex")) {
                widgetActions.findRowIndex(action, v);
            } else if (action.getKey().equals("gn:act_removeRow")) {
                widgetActions.removeRow(action, v);
            } else if (action.getKey().equals("gn:act_addRow")) {
                widgetActions.addRow(action, v);
            } else if (action.getKey().equals("gn:act_updateRow")) {
                widgetActions.updateRows(action, v);
            } else if (action.getKey().equals("gn:act_getRowValues")) {
                widgetActions.getColumnValues(action, v);
            } else if (action.getKey().equals("gn:act_saveQuestionnaire")) {
                lastResult = widgetActions.storeQuestionnaireResults(action, v);
            } else if (action.getKey().equals("gn:act_loadQuestionnaire")) {
                widgetActions.loadQuestionnaire(action, v);
            } else if (action.getKey().equals("gn:act_loadQuestionnaireAsync")) {
                widgetActions.reloadQuestionnaire(action, v);
            } else if (action.getKey().equals("gn:act_generateReport")) {
                lastResult = widgetActions.runReport(action, v);
            } else if (action.getKey().equals("gn:act_isGPSActive")) {
                // GPS state is read through a static helper, unlike the other state checks.
                lastResult = ActionHandler.isGpsEnabled(action, v);
            } else if (action.getKey().equals("gn:act_isWIFIActive")) {
                lastResult = widgetActions.isWifiEnabled(action, v);
            } else if (action.getKey().equals("gn:act_isNFCActive")) {
                lastResult = widgetActions.isNfcEnabled(action, v);
            } else if (action.getKey().equals("gn:act_isDATAActive")) {
                lastResult = widgetActions.isMobileDataEnabled(action, v);
            } else if (action.getKey().equals("gn:act_while")) {
                // The flag is set before watching starts. The runActions loop that contains this
                // node stops at its next iteration.
                whileActive = true;
                widgetActions.watchVariableChange(action, v);
            } else if (action.getKey().equals("gn:act_sortListView")) {
                widgetActions.sortData(action, v);
            } else if (action.getKey().equals("gn:act_getTargetLength")) {
                widgetActions.copyTextLength(action, v);
            } else if (action.getKey().equals("gn:act_convertDatatype")) {
                widgetActions.convertDatatype(action, v);
            } else if (action.getKey().equals("gn:act_renameMediaFile")) {
                widgetActions.renameMediaFile(action, v);
            } else if (action.getKey().equals("gn:act_replaceText")) {
                widgetActions.replaceText(action, v);
            } else if (action.getKey().equals("gn:act_setDateTimeFormat")) {
                widgetActions.setDateTimeFormat(action, v);
            } else if (action.getKey().equals("gn:act_setFormat")) {
                widgetActions.setWidgetFormat(action, v);
            } else if (action.getKey().equals("gn:act_getUserData")) {
                widgetActions.loadAccountSetting(action, v);
            } else if (action.getKey().equals("gn:act_calculateDrivingDistance")) {
                widgetActions.calculateDrivingDistance(action, v);
            } else if (action.getKey().equals("gn:act_copyDataNew")) {
                widgetActions.copyDataNew(action, v);
            } else if (action.getKey().equals("gn:act_beep")) {
                widgetActions.playBeep(action, v);
            } else if (action.getKey().equals("gn:act_vibrate")) {
                widgetActions.vibrate(action, v);
            } else if (action.getKey().equals("gn:act_serialToTarget")) {
                widgetActions.setCurrentTime(action, v);
            } else if (action.getKey().equals("gn:act_setTextColor")) {
                widgetActions.setWidgetTextColor(action, v);
            } else if (action.getKey().equals("gn:act_getLauncherSetting")) {
                widgetActions.setWidgetLocale(action, v);
            } else if (action.getKey().equals("gn:act_filterDistinctRows")) {
                widgetActions.dedupeRows(action, v);
            } else if (action.getKey().equals("gn:act_waehlerCustomSearchScreenList")) {
                widgetActions.loadFreeDevices(action, v);
            } else if (action.getKey().equals("gn:act_meditaClientsList")) {
                widgetActions.populateTourRows(action, v);
            } else if (action.getKey().equals("gn:act_meditaHideVisitedClients")) {
                widgetActions.filterCompletedRows(action, v);
            } else if (action.getKey().equals("gn:act_meditaFindEarliestTour")) {
                widgetActions.buildScheduleRows(action, v);
            } else if (action.getKey().equals("gn:act_rawDelete")) {
                lastResult = widgetActions.deleteRow(action, v);
            } else if (action.getKey().equals("gn:act_service")) {
                widgetActions.applyServiceParameters(action, v);
            } else if (action.getKey().equals("gn:act_addServiceListener")) {
                widgetActions.attachServiceTargets(action, v);
            } else if (action.getKey().equals("gn:act_removeServiceListener")) {
                widgetActions.detachServiceTargets(action, v);
            } else if (action.getKey().equals("gn:act_getTextByRegex")) {
                widgetActions.regexReplaceData(action, v);
            } else if (action.getKey().equals("gn:act_goToLoginScreen")) {
                widgetActions.backToLogin(action, v);
            } else if (action.getKey().equals("gn:act_showAndroidSetting")) {
                widgetActions.openSettings(action, v);
            } else if (action.getKey().equals("gn:act_getNominatimData")) {
                widgetActions.reverseGeocodeGps(action, v);
            } else if (action.getKey().equals("gn:act_updateServiceListener")) {
                widgetActions.bindServiceTargets(action, v);
            } else if (action.getKey().equals("gn:act_openAttachmentWithExternalApp")) {
                widgetActions.openAttachment(action, v);
            } else if (action.getKey().equals("gn:act_startTransactionMode")) {
                // Turns deferred writes on. act_stopTransactionMode commits them and reports
                // success in lastResult.
                StorageHandler.getInstance().setDeferredWrites(true);
            } else if (action.getKey().equals("gn:act_stopTransactionMode")) {
                lastResult = widgetActions.commitTransaction(action, v);
            } else if (action.getKey().equals("gn:act_setFocus")) {
                widgetActions.focusView(action, v);
            } else if (action.getKey().equals("gn:act_getGeofence")) {
                widgetActions.findGeofenceAtLocation(action, v);
            } else if (action.getKey().equals("gn:act_isWidgetLoaded")) {
                lastResult = widgetActions.isQuestionnaireLoaded(action, v);
            } else if (action.getKey().equals("gn:act_openGPSWithExternalApp")) {
                widgetActions.openGpsInMap(action, v);
            } else if (action.getKey().equals("gn:act_isRestoreInProgress")) {
                lastResult = widgetActions.isRestoreInProgress(action, v);
            } else if (action.getKey().equals("gn:act_filterRows")) {
                widgetActions.filterRows(action, v);
            } else if (action.getKey().equals("gn:act_keepScreenOn")) {
                widgetActions.setKeepScreenOn(action, v);
            } else if (action.getKey().equals("gn:act_onResume")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_getAttachmentFromServer")) {
                widgetActions.fetchAttachments(action, v);
            } else if (action.getKey().equals("gn:act_getAttachmentUrlFromServer")) {
                widgetActions.buildAttachmentUrls(action, v);
            } else if (action.getKey().equals("gn:act_createPointer")) {
                widgetActions.setPointerFromText(action, v);
            } else if (action.getKey().equals("gn:act_addPointerToAssignment")) {
                widgetActions.addPointerToAssignment(action, v);
            } else if (action.getKey().equals("gn:act_breakPoint")) {
                widgetActions.breakPoint(action, v);
            } else if (action.getKey().equals("gn:act_resumeDeleteRow")) {
                widgetActions.resumeDeleteRow(action, v);
            } else if (action.getKey().equals("gn:act_stopMediaReproduction")) {
                widgetActions.stopMediaReproduction(action, v);
            } else if (action.getKey().equals("gn:act_convertHtmlToPdf")) {
                widgetActions.convertHtmlToPdf(action, v);
            } else if (action.getKey().equals("gn:act_onConverHtmlToPdfComplete")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setAfterGalleryPhotoDeleted")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:event_onRowCreated")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_openGoogleMapsDriveRoute")) {
                widgetActions.openGoogleMapsRoute(action, v);
            } else if (action.getKey().equals("gn:act_updateWidgetAttribute")) {
                widgetActions.setTimePickerFormat(action, v);
            } else if (action.getKey().equals("gn:event_onLauncherSettingChange")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_resetWidgets")) {
                widgetActions.resetWidgets(action, v);
            } else if (action.getKey().equals("gn:act_geocode")) {
                widgetActions.geocodeAddress(action, v);
            } else if (action.getKey().equals("gn:act_setOnGeocodeFound")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:act_setOnGeoCodeNotFound")) {
                runActions(resolveChildActions(action), v);
            } else if (action.getKey().equals("gn:callWidgetEvent")) {
                widgetActions.triggerAction(action, v);
            } else if (action.getKey().equals("gn:act_fileExists")) {
                lastResult = widgetActions.hasFileWithPrefix(action, v);
            } else if (action.getKey().equals("gn:act_createTimestampFromDate")) {
                widgetActions.createTimestampFromDate(action, v);
            } else if (action.getKey().equals("gn:act_getPhoneSettings")) {
                widgetActions.readPhoneSettings(action, v);
            } else if (action.getKey().equals("gn:act_convertTimestamp")) {
                widgetActions.convertTimestamp(action, v);
            } else {
                // An unknown key sets lastResult to false, is logged and shows an error dialog
                // made of the localized message plus the key. A mistyped child of an act_if
                // therefore also counts as false.
                lastResult = false;
                Logger.log(Logger.LogGroup.ACTION, TAG, "No action found, actionType :" + action.getKey());
                DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxActionMissing") + action.getKey(), false, true);
            }
			
			// Measured after dispatch, so the time includes any nested child actions the branch
			// ran.
			Logger.log(Logger.LogGroup.SPEED, TAG, "actionResolver END " + action.getKey() + ": " + (System.currentTimeMillis() - start) / 1000d);

            // act_toast works as a timing switch. While toastToggle is on, every resolved action
            // sets actionBlocked and records its duration. Once a later act_toast turns it off,
            // the collected timings are logged once and actionBlocked is cleared.
            if (toastToggle) {
                actionBlocked = true;
                SpeedLogger.recordTiming(action.getKey(), (System.currentTimeMillis() - start) / 1000d);
            }
            // Traced: the first act_toast turns the toggle on and records its own time, and later
            // actions also record theirs. The second act_toast turns it off, so this block logs
            // all the timings once and clears actionBlocked.
            if (actionBlocked && !toastToggle) {
                SpeedLogger.logTimings();
                actionBlocked = false;
            }

            if (actionDepth > 0) {
                String depth = String.format("%" + actionDepth*2 + "s", "");
                Logger.log(Logger.LogGroup.ACTION, TAG, "actionSystemHierarchy: " + depth + action.getKey() + ": " + (System.currentTimeMillis() - start) / 1000d);
            } else {
                String depth = String.format("%2s", "");
                Logger.log(Logger.LogGroup.ACTION, TAG, "actionSystemHierarchy: " + depth + action.getKey() + ": " + (System.currentTimeMillis() - start) / 1000d);
            }
            // Balances the increment made on entry.
            actionDepth--;
        } else {
				// A null node only logs; lastResult and the depth counter stay unchanged.
				Logger.log(Logger.LogGroup.ACTION, TAG, "Action is null");
		}
	}

    // numeric suffix after "gn:act_set"
    private boolean isSettingAction(String key) {
        // Strips the ten-character prefix "gn:act_set" and tests what follows. This assumes the
        // key starts with that prefix, while the caller only checks that it contains it.
        String key2 = key.substring("gn:act_set".length());
        return NumberUtils.isNumeric(key2);
    }

	/**
	 * Holds the most recent non-empty list produced by resolveChildActions.
	 */
	List<TreeNode> lastResolvedActions;
	
	/**
	 * Parses the node's value text into child nodes, with the node passed as their parent. An
	 * empty result becomes null, which runActions treats as nothing to run.
	 */
	public List<TreeNode> resolveChildActions(TreeNode action) {
		List<TreeNode> childs = ActionParser.parseActions(action.getValue(), action);
		if (childs.size() > 0) {
			lastResolvedActions = childs;
			return childs;
		} else {
			return null;
		}
	}

	/**
	 * Does something only when current equals "ACTION_QUERY". In that case each node whose key
	 * equals "ACTION_QUERY" has its value set to that same string. The list is changed in place
	 * and also returned; i tracks the same position as the iterated node.
	 */
	public List<TreeNode> filterQueryActions(List<TreeNode> lsrtn, String current) {
			List<String> fda = new ArrayList<String>();
			fda.add("ACTION_QUERY");
			if (fda.contains(current)) {
				int i = 0;
				for (TreeNode action : lsrtn) {
					if (action.getKey().equals(current)) {
						lsrtn.get(i).setValue(current);
					}
					i++;
				}
			}
			return lsrtn;
		}
	
	/**
	 * Runs the actions in order on one view. A null list returns at once. If whileActive is
	 * already set when the loop starts, nothing runs and the flag is cleared. act_if nodes go to
	 * evaluateIf; every other node goes to resolveAction.
	 */
	public void runActions(List<TreeNode> actions, View v) {
		if (actions == null)
		{
			return;
		}

		for (int i = 0; i < actions.size(); i++)
		{
			if (whileActive) {
				whileActive = false;
				return;
			}
			if (actions.get(i) != null && actions.get(i).getKey() != null && actions.get(i).getKey().equals("gn:act_if")) {
                if (v.getTag() != null) {
                    ArrayUtils.getTagValue("android:id", v.getTag());
                }
                evaluateIf(actions.get(i), v);
			} else {
				if (actions.get(i) != null && actions.get(i).getKey() != null) {
					// Before one of these two actions runs, every later action in this list is
					// appended to pendingActions; the action itself stops this loop (act_break
					// semantics) when it holds the rest for later.
					if (actions.get(i).getKey().equals("gn:act_updateUIbreak")
							|| actions.get(i).getKey().equals("gn:act_breakPoint")) {
						if (pendingActions == null) {
							pendingActions = new ArrayList<TreeNode>();
						}
						// Copies every action after position i into pendingActions. The break
						// action itself still runs below, and this loop goes on to the later
						// actions unless another flag stops it.
						for (int p = i + 1; p < actions.size(); p++) {
							pendingActions.add(actions.get(p));
						}
					}
				}
				// A null element reaches resolveAction, which only logs "Action is null".
				resolveAction(actions.get(i), v);
			}
		}
	}

	/**
	 * Runs every child and turns each child's lastResult into an mXparser argument named a, b, c,
	 * d, f and so on. The node's title is the expression. Only a result of exactly 1.0 runs
	 * getSiblings(); anything else runs getParents(). Example: children true and false with title
	 * "a*b" give 1*0 = 0, so getParents() runs. With both children true, "a+b" gives 2.0, which
	 * also counts as false.
	 */
	public void evaluateIf(TreeNode action, View view) {

		List<TreeNode> actions = action.getChildren();

		char c = 'a';

		List<Argument> arguments = new ArrayList<Argument>();

		StringBuilder arglist = new StringBuilder();

		// Children run before the expression is evaluated, so their side effects happen whichever
		// branch is then taken.
		for (TreeNode actionNode : actions) {
			if (actionNode.getKey().equals("gn:act_if")) {
				evaluateIf(actionNode, view);
			} else {
				resolveAction(actionNode, view);
			}
			// Children that don't assign lastResult contribute whatever the previous condition
			// left there. A nested act_if contributes its own expression result.
			double result = (lastResult)?1.0:0.0;
			// The argument name is the current letter and its value is 1.0 or 0.0.
			arguments.add(new Argument("" + c, result));
			arglist.append(" " + c + " : " + actionNode.getKey() + " | " + actionNode.getValue() + " ; ");
			c++;
			// The letter e is skipped, so a fifth child is named f.
			if (c == 'e') {
				c++; // e is Euler constant
			}
		}
		Expression expression = new Expression(action.getTitle(), arguments.toArray(new Argument[0]));
		// A result that is not a number, for instance from an expression that cannot be parsed,
		// never equals 1.0, so it counts as false.
		double result = expression.calculate();
		boolean boolResult = result == 1.0;
		Logger.log(Logger.LogGroup.ACTION, TAG, "Evaluated if => expression: " + action.getTitle() + " , result: " + boolResult + " , arguments: " + arglist.toString());

		if (result == 1.0) {
				if (action.getSiblings() != null) {
					runActions(action.getSiblings(), view);
				}
		} else {
				if (action.getParents() != null) {
					runActions(action.getParents(), view);
				}
		}
		// An enclosing act_if sees this if's expression result, not what its branch left.
		lastResult = boolResult;
	}

    /**
     * Fires one tag key on the page: each collected view whose tag has the key gets a node built
     * from that key and its tag value. The root is collected last and runs after its descendants.
     * The root must be a ViewGroup, and null views or views without a tag are skipped.
     */
    public void runActionsByTag(View currentView, final String actionTag) {
        List<View> collectedViews = new ArrayList<View>();
        collectedViews = ViewUtils.collectViews((ViewGroup)currentView, collectedViews);
        collectedViews.add(currentView);
        for (final View view : collectedViews) {
            if (view != null && view.getTag() != null && ArrayUtils.hasTagKey(actionTag, view.getTag())) {
                resolveAction(new TreeNode(actionTag, ArrayUtils.getTagValue(actionTag, view.getTag())), view);
            }
        }
    }

    /**
     * Calls setupWidget on every lifecycle widget of the page including the root, and removes all
     * ServiceRegistry handlers of every data-change widget. After that, ActionHandler.setupWidgets
     * runs for the whole page.
     */
    public void setupWidgets(View view) {
        List<View> collectedViews = new ArrayList<>();
        collectedViews = ViewUtils.collectViews((ViewGroup)view, collectedViews);
        collectedViews.add(view);
        for (final View v : collectedViews) {
            if (v instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle)v).setupWidget();
            }
            if (v instanceof GnWidgetDataChanges) {
                ServiceRegistry.getInstance().removeAllHandlers((GnWidgetDataChanges)v);
            }
        }

        ActionHandler.setupWidgets(view);
    }

    /**
     * Marks every GnEditText under the view, and the view itself, as displayed on screen. A null
     * view is logged and skipped; a view that is not a ViewGroup fails the cast.
     */
    public void setupBackLoad(View view) {
        if (view == null) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Skipping backload setup, view is null!");
            return;
        }
        List<View> collectedViews = new ArrayList<>();
        collectedViews = ViewUtils.collectViews((ViewGroup)view, collectedViews);
        collectedViews.add(view);
        for (final View v : collectedViews) {
            if (v instanceof GnEditText) {
                GnEditText ed = (GnEditText)v;
                ed.setDisplayedOnScreen(true);
            }
        }
    }

    /**
     * Looks up the pager's current page by its id in ViewCache. It returns null when there is no
     * pager or no current page.
     */
    public View findCurrentView(LayoutActivity activity) {
        View view = null;

        if (activity.viewPager != null) {
            if (activity.viewPager.getCurrentView() != null) {
                view = ViewCache.getView(activity.viewPager.getCurrentView().getId());
            }
        }

        return view;
    }

    /**
     * Mirror of setupWidgets: it calls removeWidget on lifecycle widgets and removes the service
     * handlers of data-change widgets, including the root.
     */
    public void removeWidgets(View view) {

        List<View> collectedViews = new ArrayList<>();
        collectedViews = ViewUtils.collectViews((ViewGroup)view, collectedViews);
        collectedViews.add(view);
        for (final View v : collectedViews) {
            if (v instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle)v).removeWidget();
            }
            if (v instanceof GnWidgetDataChanges) {
                ServiceRegistry.getInstance().removeAllHandlers((GnWidgetDataChanges)v);
            }
        }
    }

    /**
     * Fires one back tag on the current page's descendants; the page root itself is not collected
     * here. When there is no pager or the pager has no children, nothing runs. The matching
     * resolveAction branch then runs the tag's child actions.
     */
    public void runBackActions(LayoutActivity activity, BackScope scope) {

        List<View> collectedViews = null;

        if (activity.viewPager != null) {
            if (activity.viewPager.getChildCount() > 0) {
                collectedViews = new ArrayList<View>();
                collectedViews = ViewUtils.collectViews((ViewGroup)activity.viewPager.getCurrentView(), collectedViews);
            }
        }

        if (scope == BackScope.ALL) {
            if (collectedViews == null) {
                return;
            }
            for (final View v : collectedViews) {
                if (v.getTag() != null && ArrayUtils.hasTagKey("gn:act_setBack", v.getTag())) {
                    resolveAction(new TreeNode("gn:act_setBack", ArrayUtils.getTagValue("gn:act_setBack", v.getTag())), v);
                }
            }
        } else if (scope == BackScope.LOGIC) {
            if (collectedViews == null) {
                return;
            }
            for (final View v : collectedViews) {
                if (v.getTag() != null && ArrayUtils.hasTagKey("gn:act_setGoLayoutBack", v.getTag())) {
                    resolveAction(new TreeNode("gn:act_setGoLayoutBack", ArrayUtils.getTagValue("gn:act_setGoLayoutBack", v.getTag())), v);
                }
            }
        } else if (scope == BackScope.HARDWARE) {
            if (collectedViews == null) {
                return;
            }
            for (final View v : collectedViews) {
                if (v.getTag() != null && ArrayUtils.hasTagKey("gn:act_setHardwareBack", v.getTag())) {
                    resolveAction(new TreeNode("gn:act_setHardwareBack", ArrayUtils.getTagValue("gn:act_setHardwareBack", v.getTag())), v);
                }
            }
        }
       
    }

    /**
     * Calls removeWidget on the lifecycle widgets among the current page's descendants. Unlike
     * removeWidgets, it excludes the page root and leaves service handlers in place.
     */
    public void removeLayoutWidgets(LayoutActivity activity) {

        List<View> collectedViews = null;

        if (activity.viewPager != null) {
            if (activity.viewPager.getChildCount() > 0) {
                collectedViews = new ArrayList<View>();
                collectedViews = ViewUtils.collectViews((ViewGroup)activity.viewPager.getCurrentView(), collectedViews);
            }
        }

        if (collectedViews == null) {
            return;
        }
        for (final View v : collectedViews) {
            if (v instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle)v).removeWidget();
            }
        }
    }

    public void backLoad(LayoutActivity activity) {
        // Back-load without the final clean step.
        backLoadAndClean(activity, false);
    }

    /**
     * Order: widget backLoad hooks first, then the act_backLoad tags, then, if detailed,
     * act_cleanWidgets with an empty value. Any exception, including a missing pager or page, is
     * printed and skips the remaining steps.
     */
    public void backLoadAndClean(LayoutActivity activity, boolean detailed) {
        try {
            View view = ViewCache.getView(activity.viewPager.getCurrentView().getId());
            backLoadWidgets(activity);
            runActionsByTag(view, "gn:act_backLoad");
            if (detailed) {
                resolveAction(new TreeNode("gn:act_cleanWidgets", ""), view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing current page, or any exception from the resumed actions, is logged and the
     * remaining resume actions are skipped.
     */
    public void resumeLayout(LayoutActivity activity) {
        try {
            View view = ViewCache.getView(activity.viewPager.getCurrentView().getId());
            runActionsByTag(view, "gn:act_onResume");
        } catch (Exception e) {
            // no current view to resume, or a resumed action failed
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Resume actions stopped: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Calls backLoad on each lifecycle widget among the current page's descendants. With no pager
     * or no children it does nothing.
     */
    public void backLoadWidgets(LayoutActivity activity) {

        List<View> collectedViews = null;

        if (activity.viewPager != null) {
            if (activity.viewPager.getChildCount() > 0) {
                collectedViews = new ArrayList<View>();
                collectedViews = ViewUtils.collectViews((ViewGroup)activity.viewPager.getCurrentView(), collectedViews);
            }
        }

        if (collectedViews == null) {
            return;
        }
        for (final View v : collectedViews) {
            if (v instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle)v).backLoad();
            }
        }
    }

    public int getDepth() {
        return currentDepth;
    }

    /**
     * Exposes the shared ActionHandler that executes the concrete actions.
     */
    public ActionHandler getWidgetActions() {
        return widgetActions;
    }

    /**
     * Uses only the first pending node: its children are parsed, act_break is resolved at once,
     * and after 500 ms on a background thread the work is posted to the main thread. There,
     * everything up to and including the first node keyed startAction is dropped and the rest is
     * run. Example: children [A, showProgress, B, C] with startAction showProgress run B and C. If
     * startAction is absent, everything is dropped and nothing runs.
     */
    public void runDelayedActions(final View view, final String startAction , List<TreeNode> pendings) {
        if (pendings == null || pendings.size() == 0) {
            return;
        }

        // Copied into a new list because the posted Runnable removes items from it.
        final List<TreeNode> remaining = new ArrayList<TreeNode>(resolveChildActions(pendings.get(0)));
        // Captured now for its main looper; the stored context must be a LayoutActivity.
        final LayoutActivity activity = (LayoutActivity) StorageHandler.getInstance().getContext();

        // Resolved synchronously, before the delay begins.
        resolveAction(new TreeNode("gn:act_break", ""), view);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interruption is only printed, and the post then happens sooner.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The remaining actions touch views, so they are posted back to the main looper.
                Handler mainHandler = new Handler(activity.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                            // drop everything up to and including the start action
                            List<TreeNode> copy = new ArrayList<TreeNode>(remaining);
                            // Iterates a copy so that removing from remaining is safe.
                            // remove(Object) takes out the first equal element, and the break ends
                            // trimming right after startAction is removed.
                            for (TreeNode action : copy) {
                                if (action.getKey().equals(startAction)) {
                                    remaining.remove(action);
                                    break;
                                }
                                remaining.remove(action);
                            }

                        // Runs the trimmed list on the same view through the normal runActions
                        // path, so act_if and whileActive still apply.
                        runActions(remaining, view);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();

    }
}
