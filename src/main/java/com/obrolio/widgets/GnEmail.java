/*
 * Shows a list of e-mail addresses as a one-line summary, with a button that opens a GnEmailDialog
 * to edit it. The view is built either from the bundled layout or from a widget_en_email.xml found
 * in the app directories and parsed by LayoutParser. The etEmail and etEmailManage views are then
 * picked out by id. The dialog is handed the widget's DtEmail and the global event handler, and it
 * reports back through onDialogClosed. setData and onDialogClosed both replace the held list and
 * refresh the summary. getData returns the held list only when it is not empty.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnEmailDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class GnEmail extends LinearLayout implements GnLanguageChange, GnWidgetDataChanges, GnWidgetLifeCycle, GnEmailDialog.OnEmailDialogEventListener {

	private static String TAG = GnEmail.class.getName();
	public static final String EMAIL = "etEmail";
	public static final String EMAIL_MANAGE = "etEmailManage";
	DtEmail emails;
	Button gnBtnEmailManage;
	TextView gnEtNumber;
	private LayoutActivity context;
	GnEmailDialog gnEmailDialog;
	private ActionResolver glEvHandler;
	private int orientation;

	
	public GnEmail(Context context, int orientationMode) {
		super(context);
		// The context must be a LayoutActivity, or the cast throws.
		this.context = (LayoutActivity) context;
		this.orientation = orientationMode;
		createView();
	}

	public GnEmail(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (LayoutActivity) context;
		// This constructor leaves orientation at 0, and that value is what the dialog receives.
		createView();
	}


	private void createView() {
		//load custom widget_en_email layout if present
		View customView = checkCustomLayout();

		if (customView == null){

			//Inflate widget layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Attaches the bundled layout directly to this LinearLayout, so findViewById below
			// finds its children.
			inflater.inflate(R.layout.widget_en_email, this, true);

			//Give to global objects the correspond value from layout

			gnBtnEmailManage = (Button)findViewById(R.id.etEmailManage);
			gnEtNumber = (TextView)findViewById(R.id.etEmail);
		} else {
			addView(customView);
		}

		gnBtnEmailManage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Each click builds a new dialog. It receives the handler most recently given to
                // setGlobalEventHandlerReference.
                gnEmailDialog = new GnEmailDialog(context, orientation);
                gnEmailDialog.setOnEmailDialogEventListener(GnEmail.this);
                gnEmailDialog.setGlEvHandler(glEvHandler);
	         	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    	lp.copyFrom(gnEmailDialog.getWindow().getAttributes());
		    	// Stretches the dialog window over the whole screen.
		    	lp.width = WindowManager.LayoutParams.FILL_PARENT;
		    	lp.height = WindowManager.LayoutParams.FILL_PARENT;
		    	gnEmailDialog.getWindow().setAttributes(lp);
		    	// Creates an empty list lazily so the dialog always gets a non-null DtEmail; the
		    	// dialog is given this same object.
		    	if (emails == null){
		    		emails = new DtEmail();
		    	}
		    	gnEmailDialog.setEmails(emails);
                gnEmailDialog.show();

			}
		});
	}

	//method for finding and loading a custom widget_en_email layout from the app directory
	private View checkCustomLayout(){

		// Proceeds if widget_en_email.xml exists in the root directory or in the "$defaultApp"
		// directory. The content itself comes from StringResources.getLayoutXml.
		AppDirectory appDirectory = AppFiles.INSTANCE.getRootDirectory();
		String nameWidgetFile = "widget_en_email.xml";

		// The custom layout is considered only when the root directory exists.
		if (appDirectory.exists() && (appDirectory.resolveChild(nameWidgetFile).exists() ||
                AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild(nameWidgetFile).exists())){

			StringResources stringResources = StringResources.getInstance();

			String contentFile = stringResources.getLayoutXml(nameWidgetFile);
			if (contentFile != null){

				//validating file
				ViewUtils.validateXml(contentFile);

				//parsing file
				LayoutParser parser = new LayoutParser(context);
				View customView = parser.parse(nameWidgetFile, contentFile);

				if (customView != null){
					//get hashTable with ids
					Hashtable<String, Integer> ids = parser.getIds();

					//check all id value

					ArrayList<View> views = new ArrayList<>();
					// The parsed root is treated as a ViewGroup, and all of its descendants are
					// collected to look up their tagged ids.
					views = (ArrayList<View>) (ArrayList) ViewUtils.collectViews((ViewGroup)customView, views);

					for (View view : views) {

						if (view.getTag() != null && ArrayUtils.hasTagKey("android:id", view.getTag())){
							// Strips the "@+id/" prefix so the short name can be looked up in the
							// parser's id table.
							String shortId = ArrayUtils.getTagValue("android:id", view.getTag()).replace("@+id/", "");

							if (ids.containsKey(shortId)){
								int id = ids.get(shortId);
								View v = customView.findViewById(id);

								if (v != null){
									if (shortId.equals(EMAIL)){
										gnEtNumber = (TextView)v;
									} else if (shortId.equals(EMAIL_MANAGE)){
										gnBtnEmailManage = (Button)v;
									}
								}
							}
						}
					}


					// The custom view is returned even when neither named view was found in it, in
					// which case the matching field stays null.
					return customView;
				}
			}
		}


		return null;
	}

	public DtEmail getEmails() {
		return emails;
	}

	public void setEmails(DtEmail emails) {
		this.emails = emails;
        
        // A custom layout without etEmail has no field to show the list in.
        if (gnEtNumber != null) gnEtNumber.setText(formatListContent());
	}
	
	@Override
	public void onDialogClosed(DtEmail emails) {
		this.emails = emails;
        if (gnEtNumber != null) gnEtNumber.setText(formatListContent());
	}
	
	private String formatListContent(){
		// Shows the count in parentheses, then each entry's name, or its address when the name is
		// null or empty. For example, one entry with name N1 and another with an empty name and
		// address A2 give "(2) N1,A2"; a null or empty list gives "(0)".
		if (emails == null || emails.getEmails().size() == 0){
			return "(0)";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("(" + emails.getEmails().size() + ") ");
		if (emails.getEmails().get(0).getName() == null || emails.getEmails().get(0).getName().equals("")){
			sb.append(emails.getEmails().get(0).getEmail());
		} else {
			sb.append(emails.getEmails().get(0).getName());
		}
		
		for (int i = 1; i < emails.getEmails().size(); i++){
			sb.append(",");
			if (emails.getEmails().get(i).getName() == null || emails.getEmails().get(i).getName().equals("")){
				sb.append(emails.getEmails().get(i).getEmail());
			} else {
				sb.append(emails.getEmails().get(i).getName());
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
		// A null value is logged and rejected.
		if (gnValue == null){
			Logger.log(LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		} else {
			Logger.log(LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.valueToString());
		}
		// The value must be a DtEmail. A null DtEmail yields an empty list.
		DtEmail dtEmail = (DtEmail)gnValue.getValue();
		DtEmail newDtEmail = new DtEmail();
		if (dtEmail != null){
			for (EmailAddress emailAddress : dtEmail.getEmails()){
				// Every address goes through clone() into a new DtEmail, so the widget holds its
				// own list object instead of the caller's.
				newDtEmail.getEmails().add((EmailAddress) emailAddress.clone());
			}
		}
		
		setEmails(newDtEmail);
		return true;
	}

	@Override
	public boolean addData(GnValue data) {
		return false;
	}


	@Override
	public GnValue getData() {
		GnValue gnValue = new GnValue();
		gnValue.setDatatype(DataType.EMAIL);
		// A null or empty list leaves the value unset; otherwise the held DtEmail itself is
		// returned.
		if (getEmails() != null && getEmails().getEmails().size() > 0){
			gnValue.setValue(getEmails());
		}

		Logger.log(LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.getValue());
		return gnValue;
	}

	@Override
	public void onLanguageChange() {
		if (gnBtnEmailManage != null){
			// The language change is forwarded only when the manage button is a GnButton.
			if (gnBtnEmailManage instanceof GnButton){
				((GnButton)gnBtnEmailManage).onLanguageChange();
			}
		}
	}
}
