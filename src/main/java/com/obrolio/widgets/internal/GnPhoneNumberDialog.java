/*
 * Shows a dialog for viewing and editing a list of phone numbers, each with a name, a number and
 * extra info. The dialog uses a custom dialog_en_phonenumber.xml layout if one is found, otherwise
 * a built-in layout. Three entry fields and Add, Edit and Remove buttons change the shared list in
 * place, and PhoneNumbersAdapter draws one parsed XML row per entry. Tapping a row stores its
 * index in lastClickedLocation, which Edit and Remove then act on. Callers build the dialog, then
 * call setGlEvHandler and setPhoneNumbers before Add or Edit is used. On close or back, the
 * listener receives the same list object.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.layout.LayoutParser;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.GnEditText;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class provides a dialog for phone numbers dialogs
 *
 */
public class GnPhoneNumberDialog extends Dialog  {

	/**
	 * Widget ids looked up in a custom layout, compared after the "@+id/" prefix is removed from
	 * each view's android:id tag.
	 */
	private static final String PHONE_CLOSE = "btnPhoneNumberDialogClose";
	private static final String PHONE_ADD = "btnPhoneNumberDialogAdd";
	private static final String PHONE_EDIT = "btnPhoneNumberDialogEdit";
	private static final String PHONE_REMOVE = "btnPhoneNumberDialogRemove";
	private static final String PHONE_LIST = "lstPhoneNumberDialogNumbers";
	private static final String PHONE_NUMBER = "etPhoneNumberDialogNumber";
	private static final String PHONE_NAME = "etPhoneNumberDialogName";
	private static final String PHONE_INFO = "etPhoneNumberDialogInfo";
	OnPhoneNumberDialogEventListener onPhoneNumberDialogListener;
	/**
	 * Add and Edit run the actions tagged on their button first and go on only when this returns
	 * true; it must be set before either button is clicked.
	 */
	private ActionResolver glEvHandler;
	/**
	 * Index of the row last tapped, or -1 when none is selected; set by row clicks, reset only by
	 * Remove, and read by Edit and Remove.
	 */
	private int lastClickedLocation = -1;
	/**
	 * The constructor casts the incoming Context to LayoutActivity; this value builds the layout
	 * parsers and starts the call activity.
	 */
	LayoutActivity context;
	PhoneNumbersAdapter phoneNumbersAdapter;
	private static final String XML_ROW_DEFINITION = "dialog_en_phonenumber_row.xml";
	/**
	 * Shared with the adapter, which reads each new row's id table from it right after parsing
	 * that row.
	 */
	LayoutParser parser;
	/**
	 * Edited in place by Add, Edit and Remove; the listener receives this same reference.
	 */
	List<PhoneNumber> phoneNumbers;

	EditText etPhoneName;
	EditText etPhoneNumber;
	EditText etPhoneInfo;
	Button btnPhoneClose;
	Button btnPhoneAdd;
	Button btnPhoneEdit;
	Button btnPhoneRemove;
	ListView lstPhoneNumbersList;
	
	private boolean displayCallButton = false;
	private boolean readOnlyDialog = false;

	int orientation;

	/**
	 * One id table per freshly parsed row, added in getView; getViewById searches the tables in
	 * the order they were added.
	 */
	List<Hashtable<String, Integer>> allIds = new ArrayList<Hashtable<String, Integer>>();

	/**
	 * Builds the whole view here, so the widget fields are filled once construction returns; a
	 * Context that is not a LayoutActivity throws ClassCastException.
	 */
	public GnPhoneNumberDialog(Context context, int orientation) {
		super(context);
		this.context = (LayoutActivity) context;
		this.orientation = orientation;
		createView();
	}

	/**
	 * Makes a new adapter on each call and keeps the caller's list by reference; if no ListView
	 * was found, no adapter is attached.
	 */
	public void setPhoneNumbers(List<PhoneNumber> phoneNumbers){
		phoneNumbersAdapter = new PhoneNumbersAdapter();
		this.phoneNumbers = phoneNumbers;
		if(lstPhoneNumbersList != null){
			lstPhoneNumbersList.setAdapter(phoneNumbersAdapter);
		}
	}

	/**
	 * Customize the dialog view
	 */
	private void createView() {
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		parser = new LayoutParser(context);

		//If a custom dialog_en_phonenumber.xml exists it is loaded from there, otherwise the default one

		View view = checkCustomLayout();

		// A null result means no custom layout was found, so the default resource and its fixed R
		// ids are used.
		if(view == null){
			setContentView(R.layout.widget_en_phonenumber_dialog);

			//Get the layout items.
			etPhoneName = getEditTextFromWidget(findViewById(R.id.etPhoneNumberDialogName));
			etPhoneNumber = getEditTextFromWidget(findViewById(R.id.etPhoneNumberDialogNumber));
			etPhoneInfo = getEditTextFromWidget(findViewById(R.id.etPhoneNumberDialogInfo));
			
			btnPhoneClose = (Button) findViewById(R.id.btnPhoneNumberDialogClose);
			btnPhoneAdd = (Button) findViewById(R.id.btnPhoneNumberDialogAdd);
			btnPhoneEdit = (Button)findViewById(R.id.btnPhoneNumberDialogEdit);
			btnPhoneRemove = (Button)findViewById(R.id.btnPhoneNumberDialogRemove);
			lstPhoneNumbersList = (ListView) findViewById(R.id.lstPhoneNumberDialogNumbers);
		}else{
			setContentView(view);
		}
		
		//Set the default onclick listeners.
		btnPhoneClose.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyOnPhoneNumberDialogEventListenerClose();
				try{
					if (!((Activity)StorageHandler.getInstance().getContext()).isDestroyed()){
						dismiss();
					}
				}catch(Exception e){}
			}
		});

		btnPhoneAdd.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(glEvHandler.getWidgetActions().runActionsByTag(btnPhoneAdd, "")){
					PhoneNumber number = new PhoneNumber();
					number.setName(etPhoneName.getText().toString());
					number.setInfo(etPhoneInfo.getText().toString());

					String uphone = etPhoneNumber.getText().toString();
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

					Phonenumber.PhoneNumber  nuphone = null;

					try {
						// With default region "DE", input without a leading "+" is read as a
						// German number, while "+..." input uses its own country code; a parse
						// failure leaves nuphone null and shows the error dialog.
						nuphone = phoneUtil.parse(uphone, "DE");
					} catch (NumberParseException e) {
						e.printStackTrace();
					}

					if(nuphone == null){
						DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxPhoneNumberRequired"));
						return;
					}

					try {
						// The format follows the raw input: text starting with "+" is stored in
						// international form, and anything else in national form.
						if(uphone.startsWith("+")){
							number.setPhoneNumber(phoneUtil.format(nuphone,
									PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
						}else{
							number.setPhoneNumber(phoneUtil.format(nuphone,
									PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
						}

					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// The entry is appended only after parsing and formatting succeed; then the
					// fields and their error marks are cleared and the list is redrawn.
					phoneNumbers.add(number);
					etPhoneName.setText("");
					etPhoneInfo.setText("");
					etPhoneNumber.setText("");
					clearErrorBoxes();
					phoneNumbersAdapter.notifyDataSetChanged();
				}
			}
		});

		btnPhoneEdit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(glEvHandler.getWidgetActions().runActionsByTag(btnPhoneEdit, "")){
					// Needs a selected row; the selection is kept after editing, so repeated edits
					// change the same row.
					if(phoneNumbers.size() == 0 || lastClickedLocation == -1){
						return;
					}
					PhoneNumber number;
					// This is the list's own object, so the setters below change it directly and
					// the set() call later stores the same instance again.
					number = phoneNumbers.get(lastClickedLocation);

					String uphone = etPhoneNumber.getText().toString();
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

					Phonenumber.PhoneNumber  nuphone = null;

					try {
						nuphone = phoneUtil.parse(uphone, "DE");
					} catch (NumberParseException e) {
						e.printStackTrace();
					}

					// An unparsable number leaves the row unchanged.
					if(nuphone == null){
						DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxPhoneNumberRequired"));
						return;
					}
					number.setName(etPhoneName.getText().toString());
					number.setInfo(etPhoneInfo.getText().toString());

					if(uphone.startsWith("+")){
						number.setPhoneNumber(phoneUtil.format(nuphone,
								PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
					}else{
						number.setPhoneNumber(phoneUtil.format(nuphone,
								PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
					}
					etPhoneName.setText("");
					etPhoneInfo.setText("");
					etPhoneNumber.setText("");
					clearErrorBoxes();
					phoneNumbers.set(lastClickedLocation, number);
					phoneNumbersAdapter.notifyDataSetChanged();
				}
			}
		});

		btnPhoneRemove.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remove does not consult glEvHandler. After removal the later rows shift down one
				// place, and the selection resets so the next Edit or Remove needs a new tap.
				if(lastClickedLocation == -1)
					return;
				phoneNumbers.remove(lastClickedLocation);
				lastClickedLocation = -1;
				etPhoneName.setText("");
				etPhoneInfo.setText("");
				etPhoneNumber.setText("");
				clearErrorBoxes();
				phoneNumbersAdapter.notifyDataSetChanged();
			}
		});

		// Whitespace is trimmed only when a field loses focus, so text read by Add or Edit while
		// the field still has focus is not trimmed.
		if(etPhoneName != null){
			etPhoneName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						etPhoneName.setText(etPhoneName.getText().toString().trim());
					}

				}
			});
		}

		if(etPhoneInfo != null){
			etPhoneInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						etPhoneInfo.setText(etPhoneInfo.getText().toString().trim());
					}

				}
			});
		}

		if(etPhoneNumber != null){
			etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						etPhoneNumber.setText(etPhoneNumber.getText().toString().trim());
					}

				}
			});
		}
	}


	private void clearErrorBoxes(){
		etPhoneName.setError(null);
		etPhoneInfo.setError(null);
		etPhoneNumber.setError(null);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	public void setGlEvHandler(ActionResolver glEvHandler) {
		this.glEvHandler = glEvHandler;
	}

	/**
	 * check if a custom dialog_en_phonenumber.xml exists and inflate it
	 * @return View with the content of the view
	 */
	private View checkCustomLayout(){
		AppDirectory siteDirectory = AppFiles.INSTANCE.getRootDirectory();
		// The custom layout is used only when the root directory exists and
		// dialog_en_phonenumber.xml exists there or in the "$defaultApp" app directory; the XML
		// itself is then fetched through StringResources.
		if(siteDirectory.exists() && (siteDirectory.resolveChild("dialog_en_phonenumber.xml").exists() || (AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("dialog_en_phonenumber.xml").exists()))){
			String content = StringResources.getInstance().getLayoutXml("dialog_en_phonenumber.xml");
			if(content  != null){
				ViewUtils.validateXml(content);
				LayoutParser parser = new LayoutParser(context);
				View inflatedView = parser.parse("dialog_en_phonenumber.xml", content);
				if(inflatedView != null){
					Hashtable<String, Integer> ids = parser.getIds();
					ArrayList<View> views = new ArrayList<View>();
					// Walks every descendant of the parsed view and, for each one whose tag
					// carries an android:id, looks that id up in the parser's table to find the
					// matching widget field.
					for(View inflatedTag : (List<View>) ViewUtils.collectViews((ViewGroup) inflatedView, views)){
						if(inflatedTag.getTag() != null){
							if(ArrayUtils.hasTagKey("android:id", inflatedTag.getTag())){
								String tagId = ArrayUtils.getTagValue("android:id", inflatedTag.getTag());
								// For example, "@+id/btnPhoneNumberDialogAdd" becomes
								// "btnPhoneNumberDialogAdd", which matches PHONE_ADD.
								tagId = tagId.replace("@+id/", "");
								if(ids.containsKey(tagId)){
									View inflatedTv = inflatedView.findViewById(ids.get(tagId));
									if(inflatedTv != null){
										if(tagId.equals(PHONE_CLOSE)){
											btnPhoneClose = (Button) inflatedTv;
											continue;
										}
										if(tagId.equals(PHONE_ADD)){
											btnPhoneAdd = (Button) inflatedTv;
											continue;
										}
										if(tagId.equals(PHONE_EDIT)){
											btnPhoneEdit = (Button) inflatedTv;
											continue;
										}
										if(tagId.equals(PHONE_REMOVE)){
											btnPhoneRemove = (Button) inflatedTv;
											continue;
										}
										if(tagId.equals(PHONE_LIST)){
											lstPhoneNumbersList = (ListView) inflatedTv;
											continue;
										}
										if(tagId.equals(PHONE_NAME)){
											etPhoneName = getEditTextFromWidget(inflatedTv);
											continue;
										}
										if(tagId.equals(PHONE_INFO)){
											etPhoneInfo = getEditTextFromWidget(inflatedTv);
											continue;
										}
										if(tagId.equals(PHONE_NUMBER)){
											etPhoneNumber = getEditTextFromWidget(inflatedTv);
											continue;
										}
									}
								}
							}
						}
					}
					// Returned even if some expected ids were not matched.
					return inflatedView;

				}
			}
		}
		return null;
	}

	/**
	 * A plain EditText is returned as is; any other view is cast to GnEditText and its inner
	 * EditText is returned, so other widget types throw ClassCastException.
	 */
	private EditText getEditTextFromWidget(View widget){
		if(widget instanceof EditText){
			return (EditText) widget;
		}
		return ((GnEditText) widget).getEditText();
	}

	public void setOnPhoneNumberDialogEventListener(OnPhoneNumberDialogEventListener onPhoneNumberDialogListener) {
		this.onPhoneNumberDialogListener = onPhoneNumberDialogListener;
	}

	public void notifyOnPhoneNumberDialogEventListenerClose() {
		if(onPhoneNumberDialogListener != null){
			onPhoneNumberDialogListener.onDialogClosed(phoneNumbers);
		}
	}

	/**
	 * Notifies the listener before the default back handling closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		notifyOnPhoneNumberDialogEventListenerClose();
		super.onBackPressed();
	}
	/**
	 *
	 * @param displayCallButton display the dialer button for calling the number
	 */
	public void setDisplayCallButton(boolean displayCallButton) {
		this.displayCallButton = displayCallButton;
	}
	/**
	 *
	 * @param readOnlyDialog only display the info, no editing
	 */
	public void setReadOnlyDialog(boolean readOnlyDialog) {
		this.readOnlyDialog = readOnlyDialog;
		if(readOnlyDialog){
			etPhoneName.setVisibility(View.GONE);
			etPhoneNumber.setVisibility(View.GONE);
			etPhoneInfo.setVisibility(View.GONE);
			btnPhoneAdd.setVisibility(View.GONE);
			btnPhoneEdit.setVisibility(View.GONE);
			btnPhoneRemove.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter for the listview
	 */
	class PhoneNumbersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list gives zero rows, so the ListView can be attached before data arrives.
			return phoneNumbers != null ? phoneNumbers.size() : 0;

		}

		@Override
		public Object getItem(int position) {
			return phoneNumbers != null ? phoneNumbers.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		//inflate the row layout with the help of the ViewUtils class
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int pos, View rowView, ViewGroup parent) {

			// A new row is parsed from XML_ROW_DEFINITION and its id table recorded, while a
			// recycled row has its three text views cleared before being filled again.
			if (rowView == null){

				rowView=ViewUtils.inflateLayout(parser, "", XML_ROW_DEFINITION , parent);
				// Rewraps the parsed row's width and height in ListView.LayoutParams, the type the
				// ListView expects for its children.
				rowView.setLayoutParams(new ListView.LayoutParams(rowView.getLayoutParams().width, rowView.getLayoutParams().height));
				allIds.add(parser.getIds());
			}
			else{
				TextView myLocation=(TextView) findExternalViewById(parser, rowView,"etPhoneRowName");
				myLocation.setText("");
				myLocation=(TextView) findExternalViewById(parser, rowView,"etPhoneRowInfo");
				myLocation.setText("");
				myLocation=(TextView) findExternalViewById(parser, rowView,"etPhoneRowNumber");
				myLocation.setText("");
			}

			LinearLayout lunchItem = (LinearLayout)findExternalViewById(parser, rowView,"etPhoneNumberRow");
			// In read-only mode rows get no click listener, so lastClickedLocation is not set from
			// taps.
			if(!readOnlyDialog){
				lunchItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// pos is captured per binding, so a tap selects the row this view shows
						// now and copies its values into the entry fields.
						lastClickedLocation = pos;
						etPhoneName.setText(phoneNumbers.get(pos).getName());
						etPhoneInfo.setText(phoneNumbers.get(pos).getInfo());
						etPhoneNumber.setText(phoneNumbers.get(pos).getPhoneNumber());
					}


				});
			}

			TextView txtName=(TextView) findExternalViewById(parser, rowView,"etPhoneRowName");
			TextView txtInfo=(TextView) findExternalViewById(parser, rowView,"etPhoneRowInfo");
			final TextView txtPhoneNumber=(TextView) findExternalViewById(parser, rowView,"etPhoneRowNumber");
			txtName.setText(phoneNumbers.get(pos).getName());
			txtInfo.setText(phoneNumbers.get(pos).getInfo());
			txtPhoneNumber.setText(phoneNumbers.get(pos).getPhoneNumber());
			
			// When the flag is off, the call button keeps the visibility set in the row layout.
			if(displayCallButton){
				Button btnCall = (Button)findExternalViewById(parser, rowView,"etPhoneRowCall");
				btnCall.setVisibility(View.VISIBLE);
				btnCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dials the formatted text shown in the row as a tel: URI; ACTION_CALL
						// starts the call directly and needs the CALL_PHONE permission.
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", txtPhoneNumber.getText().toString(), null));
						context.startActivity(callIntent);
					}
				});
			}
			
			return rowView;
		}


		/**
		 *
		 * @param rowView view to start search method
		 * @param exId the tag name to search
		 */
		private View findExternalViewById(LayoutParser parser, View rowView, String exId){
			ArrayList<View> views = new ArrayList<View>();
			for(View inflatedTag : (List<View>) ViewUtils.collectViews((ViewGroup) rowView, views)){
				if(inflatedTag.getTag() != null){
					if(ArrayUtils.hasTagKey("android:id", inflatedTag.getTag())){
						String tagId = ArrayUtils.getTagValue("android:id", inflatedTag.getTag());
						tagId = tagId.replace("@+id/", "");
						View fview = getViewById(tagId, rowView);
						if(fview != null){
							if(tagId.equals(exId)){
								return fview;
							}
						}
					}
				}
			}
			return null;

		}
		/**
		 * findViewById replacement that looks the id up in the id tables of all inflated rows
		 *
		 * @param tag find view by its tag
		 * @param rowView view to search
		 */
		private View getViewById(String tag, View rowView){
			for(Hashtable<String, Integer> ids : allIds){
				if(ids.containsKey(tag)){
					View fview = rowView.findViewById(ids.get(tag));
					if(fview != null){
						return fview;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Called from Close and from back with the dialog's list as edited so far.
	 */
	public interface OnPhoneNumberDialogEventListener {
		public void onDialogClosed(List<PhoneNumber> selectedPhones);
	}
}
