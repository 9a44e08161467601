/*
 * Shows one set of bank details (IBAN, BIC and bank name) through input fields built from a
 * separate layout XML file. When the tag is complete, onSetTagComplete has checkCustomLayout parse
 * that file, pick out the fields by their ids and add the parsed view as this frame's child. The
 * BIC field then gets an upper-case filter. setData copies the first bank-details entry into the
 * fields, and getData builds a BANKDETAILS value back from them. Both depend on the layout having
 * been loaded first, because until then the field references are null.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class GnBankDetails extends FrameLayout implements GnWidgetDataChanges, GnWidgetLifeCycle {
    private static String TAG = GnBankDetails.class.getName();

    /**
     * Ids that the control layout must give its fields, without the "@+id/" prefix.
     * checkCustomLayout matches them exactly to fill the three field references.
     */
    private static final String IBANWIDGETID = "internalIbanInputField";
    private static final String BICWIDGETID = "internalBicInputField";
    private static final String BANKNAMEID = "internalBankNameField";

    /**
     * These stay null until checkCustomLayout finds a matching id. setData, getData and
     * onSetTagComplete check for null before use, while the getters may return null.
     */
    GnEditText gnEditTextIBAN;
    GnEditText gnEditTextBIC;
    GnEditText gnEditTextBankName;
    private Context context;
    private int orientation = 0;

    public GnBankDetails(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    public GnBankDetails(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    public GnEditText getGnEditTextIBAN() {
        return gnEditTextIBAN;
    }

    public GnEditText getGnEditTextBIC() {
        return gnEditTextBIC;
    }

    /** False when the control layout could not be loaded, so the IBAN and BIC fields are missing. */
    public boolean hasFields() {
        return gnEditTextIBAN != null && gnEditTextBIC != null;
    }

    /**
     * The layout is loaded here because checkCustomLayout reads the gn:controlLayout value from
     * the tag. If no layout comes back, nothing is added and no filter is set.
     */
    @Override
    public void onSetTagComplete(Object version) {
        View control = checkCustomLayout();
        // Without its layout file the widget stays empty.
        if (control == null) return;
        addView(control);
        if (gnEditTextBIC == null) return;
        // AllCaps is appended after the field's existing filters rather than replacing them. With
        // one length filter present, the new array has two entries: the original at index 0 and
        // AllCaps at index 1. Typed BIC letters become upper case while earlier limits stay.
        InputFilter[] filters = gnEditTextBIC.getEditText().getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];

        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.AllCaps();

        gnEditTextBIC.getEditText().setFilters(newFilters);
    }

    /**
     * Claims gn:controlLayout with no action of its own, since checkCustomLayout reads that value
     * straight from the tag. Every other attribute returns false.
     */
    @Override
    public boolean invokeObrolioMethod(String baseFolder, View obj, String attrName, String params, LayoutParser lp) {
        switch (attrName) {
            case "gn:controlLayout":
                return true;
            default:
                return false;
        }
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void setupWidget() {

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
    public void removeWidget() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver glEvHandler) {

    }

    /**
     * Always returns true, even when nothing is shown. Null data or a null value leaves the fields
     * unchanged. A non-null value must be a DtBankDetails, or the cast throws ClassCastException.
     */
    @Override
    public boolean setData(GnValue data) {
        if (data == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: "+
                    ArrayUtils.getTagValue("android:id", getTag()) +
                    ", type: NULL): NULL");
        }
        else {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: "+
                    ArrayUtils.getTagValue("android:id", getTag()) +
                    ", type: "+ data.getDatatype() +"): "+
                    data.valueToString());
        }

        if (data != null && data.getValue() != null) {
            DtBankDetails dataCp = (DtBankDetails) data.getValue();
            // Builds a new list holding a clone of each entry. Only its first entry is read below.
            DtBankDetails dtBankDetails = new DtBankDetails();
            for (BankDetails bsDetails: dataCp.getBankDetails())
                dtBankDetails.getBankDetails().add((BankDetails)bsDetails.clone());

            // An empty list returns true without touching the fields, so their earlier text stays.
            if (dtBankDetails.getBankDetails().size() == 0) {
                Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " +
                        ArrayUtils.getTagValue("android:id", getTag()) +
                        ", type: " + data.getDatatype() + "): " +
                        "No data to set. Empty list.");
                return true;
            }
            // With two or more entries, only index 0 is shown. The rest are logged as dropped and
            // are not kept by the widget.
            if (dtBankDetails.getBankDetails().size() > 1) {
                Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " +
                        ArrayUtils.getTagValue("android:id", getTag()) +
                        ", type: " + data.getDatatype() + "): " +
                        "widget supports single bank details. Data you provided contains multiple bank details, only first entry will be shown.");
            }
            if (gnEditTextIBAN != null)
                gnEditTextIBAN.getEditText().setText(dtBankDetails.getBankDetails().get(0).getIban());
            if (gnEditTextBIC != null)
                gnEditTextBIC.getEditText().setText(dtBankDetails.getBankDetails().get(0).getBic());
            if (gnEditTextBankName != null)
                gnEditTextBankName.getEditText().setText(dtBankDetails.getBankDetails().get(0).getBankName());
        }

        return true;
    }

    @Override
    public boolean addData(GnValue gnValue) {
        return false;
    }

    /**
     * Always returns a BANKDETAILS value, but fills it only when both the IBAN and BIC fields
     * exist and are non-empty. If either is empty, no value is set on the GnValue. The bank name
     * is optional and is added only when its field exists.
     */
    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        value.setDatatype(DataType.BANKDETAILS);
        if (hasFields() && gnEditTextIBAN.getText().length() > 0 && gnEditTextBIC.getText().length() > 0) {
            BankDetails bsDetails = new BankDetails();
            // Strips every character other than ASCII letters and digits, so "DE89 3704-0044" is
            // stored as "DE8937040044". The BIC is kept as it reads in the field.
            bsDetails.setIban(gnEditTextIBAN.getText().replaceAll("[^0-9a-zA-Z]*", ""));
            bsDetails.setBic(gnEditTextBIC.getText());
            if (gnEditTextBankName != null)
                bsDetails.setBankName(gnEditTextBankName.getText().toString());
            DtBankDetails dtBankDetails = new DtBankDetails();
            dtBankDetails.getBankDetails().add(bsDetails);
            value.setValue(dtBankDetails);
        }

        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: "+
                ArrayUtils.getTagValue("android:id", getTag()) +
                ", type: "+ value.getDatatype() +"): "+
                value.getValue());
        return value;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    /**
     * Returns the parsed control view, or null in any of these cases: the root directory is
     * missing; the file exists in neither the root directory nor the default app directory; its
     * XML cannot be loaded; or parsing yields nothing. The context must be a LayoutActivity for
     * the parser's cast.
     */
    private View checkCustomLayout() {
        AppDirectory rootDir = AppFiles.INSTANCE.getRootDirectory();

        String child = "widget_en_bankdetails.xml"; // default file
        // The tag's gn:controlLayout value, when present, replaces the default file name.
        if (ArrayUtils.getTagValue("gn:controlLayout", getTag()) != null) child = ArrayUtils.getTagValue("gn:controlLayout", getTag()) ;

        // the layout must exist either in the root directory or in the default app directory
        if (!rootDir.exists() || (!rootDir.resolveChild(child).exists() && !AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild(child).exists()))
            return null;

        String layout = StringResources.getInstance().getLayoutXml(child);
        if (layout == null)
            return null;

        ViewUtils.validateXml(layout);
        LayoutParser lp = new LayoutParser((LayoutActivity) context);
        View view = lp.parse(child, layout);

        if (view != null) {
            Hashtable widgetIds = lp.getIds();

            ArrayList<View> views = new ArrayList<>();
            // The layout's root view must be a ViewGroup for this cast.
            views = ViewUtils.collectViews((ViewGroup) view, views);

            for (View obj : views) {
                if (obj.getTag() != null && ArrayUtils.hasTagKey("android:id", obj.getTag())) {
                    // Tag ids look like "@+id/internalIbanInputField". Stripping the prefix gives
                    // the key used both in the parser's id table and in the switch below.
                    String idw = ArrayUtils.getTagValue("android:id", obj.getTag()).replace("@+id/", "");

                    if (widgetIds.containsKey(idw)) {
                        // Looks up the view by the numeric id the parser assigned. A miss is
                        // skipped, so that field stays null.
                        View target = view.findViewById((Integer) widgetIds.get(idw));
                        if (target == null)
                            continue;

                        // Ids other than the three constants are ignored. A matched view must be a
                        // GnEditText, or the cast throws.
                        switch (idw) {
                            case IBANWIDGETID:
                                gnEditTextIBAN = (GnEditText) target;
                                break;
                            case BICWIDGETID:
                                gnEditTextBIC = (GnEditText) target;
                                break;
                            case BANKNAMEID:
                                gnEditTextBankName = (GnEditText) target;
                                break;
                        }
                    }
                }
            }
            return view;
        }
        return null;
    }
}
