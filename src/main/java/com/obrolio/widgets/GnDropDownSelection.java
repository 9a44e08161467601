/*
 * Turns a spinner into a multi-select list. Each dropdown row has a checkbox that toggles the
 * checked flag of its DropdownData item. The closed spinner never shows a single item. It shows a
 * summary instead: the zero-item string, or the selected-item string followed by the count of
 * checked items. setDropdownData installs the list and a DropDownAdapter, and both share the same
 * DropdownData objects, so checkbox changes, getSelectedCount, clearDataSelection and getData all
 * see one state. getData turns the checked items into a comma-joined DtText, or into an assignment
 * that refers to the source table.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.IDropDownAdapter;

import java.util.HashMap;
import java.util.List;

public class GnDropDownSelection extends GnDropDown implements GnWidgetDataChanges{
	
	private static String TAG = GnDropDownSelection.class.getName();
	float DP = getResources().getDisplayMetrics().density;
	int checkboxWidth = 0;
		
	public GnDropDownSelection(Context context, int orientationMode) {
		super(context, orientationMode);
	}
	
	public GnDropDownSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setDropdownData(List<DropdownData> data){
		restoreHeightToAttibuteValue();
		this.data = data;
		// A null or empty list is stored and the previous adapter removed; isDataLoad is left
		// untouched.
		if (this.data != null && this.data.size() > 0){
			setDecimalFormat();
			// The adapter wraps the same list object, so flags set in the rows are visible to
			// getSelectedCount and getData.
			spinnerAdapter = new DropDownAdapter(context, R.layout.spinner_item, data);
			setAdapter(spinnerAdapter);
			isDataLoad = true;
		} else {
			spinnerAdapter = null;
			setAdapter(null);
		}
	}

	
	public void clearDataSelection (){
		// Unchecks every item, then notifies the adapter so the closed view falls back to the
		// zero-item text.
		setEmptyDropdownHeight();
		if (data != null){
			for (DropdownData dropdownData : data){
				dropdownData.setChecked(false);
			}
		}
		
		if (spinnerAdapter != null){
			spinnerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Counts the items whose flag is set. A null list gives 0; for example, 2 of 3 items checked
	 * gives 2.
	 */
	public int getSelectedCount (){
		int count = 0;
		if (data != null){
			for (DropdownData dropdownData : data){
				if (dropdownData.isChecked()){
					count ++;	
				}
			}
		}
		
		return count;
	}
	
	@Override
	public void onDetachedFromWindow () {
		super.onDetachedFromWindow();
	}

	
	@Override
	public boolean setData(GnValue gnValue) {
		return super.setData(gnValue);
	}
	
	@Override
	public GnValue getData() {
		GnValue gnValue = new GnValue();
		// The gn:dataType tag picks the output format; a missing tag is logged and then handled
		// like the text case.
		String dataType = ArrayUtils.getTagValue("gn:dataType", getTag());
		if (dataType == null){
			Logger.log(LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + ArrayUtils.getTagValue("android:id", getTag()) + ")");
		}
			// A null type or the ENUM type produces TEXT. An assignment type produces ASSIGNMENT.
			// Any other type sets neither datatype nor value here.
			if (dataType == null || dataType.equals(DataType.ENUM.getValue())) {
				gnValue.setDatatype(DataType.TEXT);
				List<DropdownData> list = getDropdownData();
				// A null list leaves the value unset. No checked items gives an empty DtText.
				if (list != null) {
					String attValue = "";
					String tmpValue = "";
					for (DropdownData dropdownData : list) {
						if (dropdownData.isChecked()) {
							if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
								// ENUM item values are maps keyed by locale code, so the string
								// for the current locale is joined.
								String curValue = ((HashMap<String, String>) dropdownData.getValue()).get(ObrolioLauncherApplication.getLocaleCode());
								tmpValue += curValue + ",";
							} else {
								tmpValue += dropdownData.getValue() + ",";
							}
						}
					}
					// Drops the trailing comma; checked values a and c build "a,c," and end as
					// "a,c".
					if (tmpValue.length() > 0) {
						attValue = tmpValue.substring(0, tmpValue.length() - 1);
					}
		
					gnValue.setValue(new DtText(attValue));
				}
			} else 	if (dataType.equals("assignment")) {
				ArrayUtils.getTagValue("gn:data_source_field", getTag());
				String sourceRequest = ArrayUtils.getTagValue("gn:data_source_request", getTag());
				StorageHandler storageHandler = StorageHandler.getInstance();
				gnValue.setDatatype(DataType.ASSIGNMENT);
				DtAssignment dtAssignment = new DtAssignment ();
				// The assignment carries the id of its source table.
				dtAssignment.setId(storageHandler.getTableId(sourceRequest));
				gnValue.setValue(dtAssignment);
		}
		Logger.log(LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.getValue());
		return gnValue;
	}

	@Override
	public boolean addData(GnValue data) {
		return super.addData(data);
	}

	class DropDownAdapter extends ArrayAdapter<DropdownData> implements IDropDownAdapter{
		
		// Values shown in the spinner
		private List<DropdownData> data;
		private Context context;
		
		/**
		 * Constructor
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param dropdownDataList
		 *            Values
		 */
		public DropDownAdapter (Context context, int textViewResourceId, List<DropdownData> dropdownDataList) {
			super(context, textViewResourceId, dropdownDataList);
			this.context = context;
			this.data = dropdownDataList;
		}

		@Override
		public int getCount() {
			if (this.data != null){
				return this.data.size();
			}
			
			return 0;
		}

		@Override
		public DropdownData getItem(int i) {
			return data.get(i);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;
			if (convertView == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.spinner_item, parent, false);
			} else {
				view = convertView;
			}


			// Every position shows the same selection summary rather than its own item. The
			// spinner_item root is used as a TextView, and colour and size are applied only when
			// they are nonzero.
			if (data != null && position < data.size()){
				if (textColor != 0){
					((TextView)view).setTextColor(textColor);
				}
				if (textSize != 0){
					((TextView)view).setTextSize(textSize);
				}
				((TextView)view).setText((getSelectedCount() == 0 ? StringResources.getInstance().getString(zeroItemResourceId) :  StringResources.getInstance().getString(selectedItemResourceId) + getSelectedCount()));
			}
		    return view;
		}
		
		// This view starts when we click the spinner
		@Override
		public View getDropDownView(final int position, View convertView, ViewGroup parent) {
			// A recycled CheckedTextView with no check mark drawable is replaced by a freshly
			// inflated checkbox row; other recycled views are reused.
			if ((convertView == null) || (convertView != null && (convertView instanceof CheckedTextView) && ((CheckedTextView)convertView).getCheckMarkDrawable() == null) ){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.drop_down_selection_row, null);
			}
			((CheckBox)convertView.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The listener is rebound on each call with the current position, so a
					// recycled row updates the right item. The comparison with the stored flag
					// stops setChecked below, which also fires the listener, from notifying again.
					if (data.get(position).isChecked() != isChecked){
						textColor = originalColor;
						data.get(position).setChecked(isChecked);
						// Redraws the rows and the closed view so the summary count follows the
						// change.
						notifyDataSetChanged();
					}
				}
			});
			
			// Rows whose value is null, empty or equal to the zero-item text act as placeholders,
			// so their checkbox is hidden and the row is not clickable.
			if (data.get(position).getValue() == null || data.get(position).getValue().equals("") || data.get(position).getValue().equals(StringResources.getInstance().getString(zeroItemResourceId))) {
				((CheckBox)convertView.findViewById(R.id.checkbox)).setVisibility (View.INVISIBLE);
				convertView.setClickable(false);
			} else {
				((CheckBox)convertView.findViewById(R.id.checkbox)).setVisibility(View.VISIBLE);
				((CheckBox)convertView.findViewById(R.id.checkbox)).setChecked(data.get(position).isChecked());
				convertView.setClickable(true);
			}

			if (data.get(position).getValue() == null || data.get(position).getValue().equals("") || data.get(position).getValue().equals(StringResources.getInstance().getString(zeroItemResourceId))) {
				((TextView)convertView.findViewById(R.id.textValue)).setText((getSelectedCount() == 0 ? StringResources.getInstance().getString(zeroItemResourceId) :  StringResources.getInstance().getString(selectedItemResourceId) + getSelectedCount()));
				if (convertView != null && convertView instanceof CheckedTextView && position == 0){
					((CheckedTextView)convertView.findViewById(R.id.textValue)).setCheckMarkDrawable(null);
				}
			} else {
				// Map values are localized and shown for the current locale code; other values are
				// shown through toString.
				if (data.get(position).getValue() instanceof HashMap){
	           		HashMap<String, String> hashMap = (HashMap<String, String>)data.get(position).getValue();
	           		((TextView)convertView.findViewById(R.id.textValue)).setText(hashMap.get(ObrolioLauncherApplication.getLocaleCode()));
	            } else {
	                ((TextView)convertView.findViewById(R.id.textValue)).setText(data.get(position).getValue().toString());
	            }
			}

			return convertView;
		}

		@Override
		public List<DropdownData> getData (){
			return data;
		}
	}

}
