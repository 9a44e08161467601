/*
 * Compound widget that keeps one DtPhoneNumbers as its state, shows it as a summary line and lets
 * the user edit it in a dialog. setData copies an incoming value into a fresh list and refreshes
 * the text; the manage button opens a new full-screen GnPhoneNumberDialog on the current entries,
 * and onDialogClosed writes the dialog's selection back and refreshes again. getData hands the
 * current list out wrapped as a PHONENUMBERS value. The action resolver must be supplied through
 * setGlobalEventHandlerReference before the button is pressed, since the click passes on whatever
 * reference is stored at that moment.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnPhoneNumberDialog;

import java.util.List;
import java.util.Map;

/**
 * Shows a count and a short list of phone numbers. The manage button edits them in a full-screen
 * dialog.
 */
public class GnPhoneNumber extends LinearLayout implements GnWidgetDataChanges, GnWidgetLifeCycle, GnPhoneNumberDialog.OnPhoneNumberDialogEventListener {

	private static String TAG = GnPhoneNumber.class.getName();
	DtPhoneNumbers phoneNumbers;
	Button gnBtnPhoneNumberManage;
	TextView gnEtNumber;
	private LayoutActivity context;
	GnPhoneNumberDialog gnPhoneNumberDialog;
	private ActionResolver glEvHandler;
	private int orientation;

	public GnPhoneNumber(Context context, int orientationMode) {
		super(context);
		// The cast requires a LayoutActivity; any other Context makes construction throw
		// ClassCastException.
		this.context = (LayoutActivity) context;
		// Kept only to give each dialog the same orientation mode.
		this.orientation = orientationMode;
		createView();
	}

	private void createView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_en_phonenumber, this, true);
		gnBtnPhoneNumberManage = (Button)findViewById(R.id.etPhoneNumberManage);
		gnEtNumber = (TextView)findViewById(R.id.etPhoneNumber);

		gnBtnPhoneNumberManage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every press, so the listener, the handler and the
				// window size are set again each time.
				gnPhoneNumberDialog = new GnPhoneNumberDialog(context, orientation);
				gnPhoneNumberDialog.setOnPhoneNumberDialogEventListener(GnPhoneNumber.this);
				gnPhoneNumberDialog.setGlEvHandler(glEvHandler);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// Copying the dialog's current attributes first keeps its other window settings;
				// only the width and height are widened to fill the screen.
				lp.copyFrom(gnPhoneNumberDialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.FILL_PARENT;
				gnPhoneNumberDialog.getWindow().setAttributes(lp);
				// The list is created on first use so the dialog never receives null. The dialog
				// changes this same list in place.
				if (phoneNumbers == null){
					phoneNumbers = new DtPhoneNumbers();
				}
				gnPhoneNumberDialog.setPhoneNumbers(phoneNumbers.getPhoneNumbers());
				gnPhoneNumberDialog.show();
			}
		});
	}

	public DtPhoneNumbers getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(DtPhoneNumbers phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
		// A null list is displayed as "(0)".
		gnEtNumber.setText(formatListContent());
	}

	@Override
	public void onDialogClosed(List<PhoneNumber> selectedPhones) {
		// The click handler creates phoneNumbers before the dialog shows, so the selection is
		// written into that same object.
		phoneNumbers.setPhoneNumbers(selectedPhones);
		gnEtNumber.setText(formatListContent());
	}

	/**
	 * Produces "(0)" when empty. Otherwise it gives the count, then each entry's name (or its
	 * number when the name is null or empty), comma-joined without spaces.
	 */
	private String formatListContent(){
		if (phoneNumbers == null || phoneNumbers.getPhoneNumbers().size() == 0){
			return "(0)";
		}
		StringBuilder sb = new StringBuilder();
		// Example: entries named "Home" and "" (the second with number "123") give "(2) Home,123".
		sb.append("(" + phoneNumbers.getPhoneNumbers().size() + ") ");
		for (int i = 0; i < phoneNumbers.getPhoneNumbers().size(); i++){
			if (i > 0){
				sb.append(",");
			}
			PhoneNumber phoneNumber = phoneNumbers.getPhoneNumbers().get(i);
			if (phoneNumber.getName() == null || phoneNumber.getName().equals("")){
				sb.append(phoneNumber.getPhoneNumber());
			} else {
				sb.append(phoneNumber.getName());
			}
		}
		return sb.toString();
	}

	@Override
	public void removeWidget() {
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void onSetTagComplete(Object obj) {
	}

	@Override
	public boolean invokeObrolioMethod(String instruction, View newTextView,
			String name, String value, LayoutParser parser) {
		return false;
	}

	@Override
	public void onAllMethodsInvoked(View view) {
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public void backLoad() {
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver ar) {
		this.glEvHandler = ar;
	}

	@Override
	public boolean setData(GnValue gnValue) {
		if (gnValue == null){
			Logger.log(LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
			// A null value leaves the current list and text unchanged.
			return false;
		} else {
			Logger.log(LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.valueToString());
		}
		// Entries are clone()d into a new DtPhoneNumbers, so the widget never holds the caller's
		// list instance.
		DtPhoneNumbers dtPhoneNumbers = (DtPhoneNumbers)gnValue.getValue();
		// A null inner value yields an empty list, shown as "(0)"; a value of another type fails
		// the cast above with ClassCastException.
		DtPhoneNumbers newDtPhoneNumbers = new DtPhoneNumbers();
		if (dtPhoneNumbers != null){
			for (PhoneNumber phoneNumber : dtPhoneNumbers.getPhoneNumbers()){
				newDtPhoneNumbers.getPhoneNumbers().add((PhoneNumber) phoneNumber.clone());
			}
		}

		setPhoneNumbers(newDtPhoneNumbers);
		return true;
	}

	@Override
	public boolean addData(GnValue data) {
		// Entries can only arrive through setData or the dialog; addData accepts nothing.
		return false;
	}

	@Override
	public GnValue getData() {
		GnValue gnValue = new GnValue();
		gnValue.setDatatype(DataType.PHONENUMBERS);
		// The datatype is always PHONENUMBERS, but an empty or absent list leaves the value unset.
		if (getPhoneNumbers() != null && getPhoneNumbers().getPhoneNumbers().size() > 0){
			// The widget's own instance is handed out, not a copy, so changes to it alter the
			// widget's state without refreshing the text.
			gnValue.setValue(getPhoneNumbers());
		}

		Logger.log(LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.getValue());
		return gnValue;
	}
}
