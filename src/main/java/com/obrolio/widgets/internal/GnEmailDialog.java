/*
 * A dialog for editing the list of name and address entries held by a DtEmail. The constructor
 * builds the view from a custom "dialog_en_email.xml" when one is found in the app files, and
 * otherwise from the built-in layout. Either way it binds the same set of widgets and then
 * attaches listeners. setGlEvHandler must be called before add or edit is clicked. setEmails
 * supplies the list and attaches the adapter. Clicking a row loads it into the two fields and
 * records lastClickedLocation, which edit and remove act on. Closing through the close button or
 * the back key passes the same DtEmail, changed in place, to the listener.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.layout.LayoutParser;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.GnEditText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GnEmailDialog extends Dialog {

    /**
     * The row layout file is parsed again for each row view that the list creates.
     */
    private static final String XML_ROW_DEFINITION = "dialog_en_email_row.xml";
    /**
     * These are id names without the "@+id/" prefix. checkCustomLayout matches them against the
     * android:id tag values of a custom layout.
     */
    private static final String EMAIL_LIST = "lstEmailDialogAddresses";
    private static final String EMAIL_NAME = "etEmailDialogName";
    private static final String EMAIL_ADDRESS = "etEmailDialogAddress";
    private static final String EMAIL_CLOSE = "btnEmailDialogClose";
    private static final String EMAIL_ADD = "btnEmailDialogAdd";
    private static final String EMAIL_EDIT = "btnEmailDialogEdit";
    private static final String EMAIL_REMOVE = "btnEmailDialogRemove";

    EmailsAdapter emailsAdapter;
    LayoutActivity context;
    /**
     * The value -1 means that no row is selected. A row click or a row delete button sets it, and
     * deleteRow resets it.
     */
    private int lastClickedLocation = -1;

    ListView lstEmailsList;

    EditText etEmailName;
    EditText etEmail;

    Button btnEmailClose;
    Button btnEmailAdd;
    Button btnEmailEdit;
    Button btnEmailRemove;

    DtEmail emails;
    
    int orientation;
    LayoutParser parser;
    /**
     * Holds one id table per inflated row, appended in getView. getViewById searches the tables in
     * this order.
     */
    List<Hashtable<String, Integer>> allIds = new ArrayList<Hashtable<String, Integer>>();
    OnEmailDialogEventListener onEmailDialogListener;
    private ActionResolver glEvHandler;

    public GnEmailDialog(Context context, int orientation) {
        super(context);

        this.context = (LayoutActivity) context;
        this.orientation = orientation;

        createView();
    }

    /**
     * A new adapter is created on every call. It reads the emails field when asked, not a copy of
     * it. If the layout has no list, the adapter is not attached.
     */
    public void setEmails(DtEmail emails) {
        emailsAdapter = new EmailsAdapter();

        this.emails = emails;
        if (lstEmailsList != null) {
            lstEmailsList.setAdapter(emailsAdapter);
        }
    }

    private void createView() {
        // Android requires window features to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        parser = new LayoutParser(context);

        // A custom layout takes precedence. When one is used, the widget fields are bound inside
        // checkCustomLayout instead of below.
        View view = checkCustomLayout();
        if (view == null) {
	        setContentView(R.layout.widget_en_email_dialog);
        
			etEmailName = getEditTextFromWidget(findViewById(R.id.etEmailDialogName));
			etEmail = getEditTextFromWidget(findViewById(R.id.etEmailDialogAddress));
			btnEmailClose = findViewById(R.id.btnEmailDialogClose);
			btnEmailAdd = findViewById(R.id.btnEmailDialogAdd);
			btnEmailEdit = findViewById(R.id.btnEmailDialogEdit);
			btnEmailRemove = findViewById(R.id.btnEmailDialogRemove);
			lstEmailsList = findViewById(R.id.lstEmailDialogAddresses);
        } else {
        	setContentView(view);
        }
        
        // The close and remove buttons are optional, but add and edit are used without a null
        // check, so any layout used must provide them.
        if (btnEmailClose != null) {
	        btnEmailClose.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                notifyOnEmailDialogEventListenerClose();
	                try {
	                    // The listener is notified first, whatever happens next. The dialog is
	                    // dismissed only if the activity held by StorageHandler is not destroyed,
	                    // and exceptions are ignored, including a failed cast.
	                    Activity lActivity = (Activity) StorageHandler.getInstance().getContext();
	                    if (!lActivity.isDestroyed()) {
	                        GnEmailDialog.this.dismiss();
	                    }
	        		} catch (Exception e) {
	        		}
				}
			});
        }
        
        btnEmailAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add proceeds only when the actions run for the button's tag report true. The
                // handler comes from setGlEvHandler.
                if (glEvHandler.getWidgetActions().runActionsByTag(btnEmailAdd, "")) {
                    EmailAddress adr = new EmailAddress();
                    adr.setName(etEmailName.getText().toString());
                    adr.setEmail(etEmail.getText().toString());
                    // The entry is appended to the DtEmail's own list, so whoever holds that
                    // object sees the change.
                    emails.getEmails().add(adr);
                    etEmailName.setText("");
                    etEmail.setText("");
                    clearErrorBoxes();
                    emailsAdapter.notifyDataSetChanged();
                }
            }
        });

        btnEmailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit needs a selected row. lastClickedLocation is not reset afterwards, so
                // repeated edits keep changing the same row.
                if (glEvHandler.getWidgetActions().runActionsByTag(btnEmailEdit, "") && lastClickedLocation != -1) {
                    EmailAddress adr = emails.getEmails().get(lastClickedLocation);
                    adr.setName(etEmailName.getText().toString());
                    adr.setEmail(etEmail.getText().toString());
                    etEmailName.setText("");
                    etEmail.setText("");
                    clearErrorBoxes();
                    emails.getEmails().set(lastClickedLocation, adr);
                    emailsAdapter.notifyDataSetChanged();
                }
            }
        });

        if (btnEmailRemove != null) {
        	btnEmailRemove.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                deleteRow();
	            }
	        });
        }
        
        if (etEmail != null) {
	        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (!hasFocus) {
	                    // Surrounding spaces are trimmed when the field loses focus, so an address
	                    // like " a@b " is stored as "a@b".
	                    etEmail.setText(etEmail.getText().toString().trim());
	                }
	            }
	        });
        }
        
        if (etEmailName != null) {
	        etEmailName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (!hasFocus) {
	                    etEmailName.setText(etEmailName.getText().toString().trim());
	                }
	            }
	        });
        }
    }
    
    /**
     * After removing the entry at the index, the selection is cleared. For example, once row 0 of
     * three is removed, the old index 0 would point at the former row 1, so it is not kept.
     */
    private void deleteRow() {
        if (lastClickedLocation != -1) {
            emails.getEmails().remove(lastClickedLocation);
            lastClickedLocation = -1;
            etEmailName.setText("");
            etEmail.setText("");
            clearErrorBoxes();
            emailsAdapter.notifyDataSetChanged();
        }
    }

    private void clearErrorBoxes() {
        etEmailName.setError(null);
        etEmail.setError(null);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    public void setGlEvHandler(ActionResolver glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    class EmailsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // When emails is null the count is 0, so the list shows nothing until setEmails is
            // called.
            if (emails != null) {
                return emails.getEmails().size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (emails != null) {
                return emails.getEmails().get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so no entry can be identified by its row id.
            return 0;
        }

        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {
            // A new row is parsed from XML, and the parser's id table is kept so that
            // findExternalViewById can resolve the row's widgets later. A recycled row has its two
            // text views cleared first.
            if (inView == null) {
                inView = ViewUtils.inflateLayout(parser, "", XML_ROW_DEFINITION, parent);
                // The parsed layout params are replaced with AbsListView params of the same width
                // and height, because the list requires its own params type.
                inView.setLayoutParams(new AbsListView.LayoutParams(inView.getLayoutParams().width, inView.getLayoutParams().height));
                allIds.add(parser.getIds());
            } else {
                TextView nEtEmailName = (TextView) findExternalViewById(parser, inView, "etEmailRowName");
                nEtEmailName.setText("");
                TextView nEtEmail = (TextView) findExternalViewById(parser, inView, "etEmailRowAddress");
                nEtEmail.setText("");
            }

            ((LinearLayout) findExternalViewById(parser, inView, "etEmailRow")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailRowClickEventActions(pos);
                }
            });

            TextView nEtEmailName = (TextView) findExternalViewById(parser, inView, "etEmailRowName");
            TextView nEtEmail = (TextView) findExternalViewById(parser, inView, "etEmailRowAddress");
            View nBtnDelete = findExternalViewById(parser, inView, "deleteRow");
            if (nBtnDelete != null) {
	            nBtnDelete.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // The row's own delete button selects its position first, so a delete
	                    // works without an earlier row click.
	                    lastClickedLocation = pos;
	                    deleteRow();
	                }
	            });
            }
            nEtEmailName.setText(emails.getEmails().get(pos).getName());
            nEtEmail.setText(emails.getEmails().get(pos).getEmail());
            return inView;
        }
        
        /**
         * The fields show the entry, and a following edit or remove applies to index i.
         */
        private void emailRowClickEventActions(int i) {
            lastClickedLocation = i;
            etEmailName.setText(emails.getEmails().get(i).getName());
            etEmail.setText(emails.getEmails().get(i).getEmail());
		}

        // Finds a view of a parsed row layout by its "android:id" tag value.
        private View findExternalViewById(LayoutParser parser, View view, String resourceId) {
            // All descendants are collected. For each one that has an android:id tag, the name is
            // stripped of its prefix and resolved to a view inside this row. The first resolved
            // name equal to resourceId wins. If none matches it returns null, which the callers
            // cast and dereference.
            View widget = null;

            ArrayList<View> widgets = new ArrayList<View>();
            widgets = ViewUtils.collectViews((ViewGroup) view, widgets);
            for (View v : widgets) {
                if (v.getTag() == null) {
                    continue;
                }
                if (ArrayUtils.hasTagKey("android:id", v.getTag())) {
                    String rscId = ArrayUtils.getTagValue("android:id", v.getTag()).replace("@+id/", "");
                    widget = getViewById(rscId, view);
                    if (widget != null) {
                        if (rscId.equals(resourceId)) {
                            return widget;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Tables are scanned in insertion order. The first table that has the name and whose
         * numeric id finds a view within this row decides the result. Several rows may share a
         * name, and searching only this row keeps the match local.
         */
        private View getViewById(String rscId, View view) {
            View viewWidget = null;
            for (Hashtable<String, Integer> nIds : allIds) {
                if (!nIds.containsKey(rscId)) {
                    continue;
                }
                if (viewWidget == null) {
                    viewWidget = view.findViewById(nIds.get(rscId));
                }
                if (viewWidget == null) {
                    continue;
                } else {
                    break;
                }
            }
            return viewWidget;
        }

    }

    // Loads a custom email dialog layout from the app files, if one exists, and binds its widgets.
    private View checkCustomLayout() {

        // The root directory must exist. The file is then looked for in the root and in the
        // "$defaultApp" app directory, and the layout XML is fetched through StringResources.
        AppDirectory nFilesDir = AppFiles.INSTANCE.getRootDirectory();
        if (nFilesDir.exists()) {
            if (nFilesDir.resolveChild("dialog_en_email.xml").exists() || AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("dialog_en_email.xml").exists()) {
                String tmp = StringResources.getInstance().getLayoutXml("dialog_en_email.xml");
                if (tmp != null) {
                    // The XML is validated before it is parsed. This parser is separate from the
                    // field used for rows.
                    ViewUtils.validateXml(tmp);
                    LayoutParser mParser = new LayoutParser(context);
                    View view = mParser.parse("dialog_en_email.xml", tmp);
                    if (view != null) {
                        Hashtable<String, Integer> nIds = mParser.getIds();
                        ArrayList<View> widgets = new ArrayList<View>();
                        widgets = ViewUtils.collectViews((ViewGroup) view, widgets);
                        for (View v : widgets) {
                            if (v.getTag() == null) {
                                continue;
                            }
                            if (ArrayUtils.hasTagKey("android:id", v.getTag())) {
                                String rscId = ArrayUtils.getTagValue("android:id", v.getTag()).replace("@+id/", "");
                                // The parser's table maps each id name to the numeric id assigned
                                // to the view, which findViewById then resolves within the parsed
                                // tree.
                                if (nIds.containsKey(rscId)) {
                                    View viewWidget = view.findViewById((int) nIds.get(rscId));
                                    if (viewWidget != null) {
                                        if (rscId.equals(EMAIL_CLOSE)) {
                                            btnEmailClose = (Button) viewWidget;
                                        } else if (rscId.equals(EMAIL_ADD)) {
                                            btnEmailAdd = (Button) viewWidget;
                                        } else if (rscId.equals(EMAIL_EDIT)) {
                                            btnEmailEdit = (Button) viewWidget;
                                        } else if (rscId.equals(EMAIL_REMOVE)) {
                                            btnEmailRemove = (Button) viewWidget;
                                        } else if (rscId.equals(EMAIL_LIST)) {
                                            lstEmailsList = (ListView) viewWidget;
                                        } else if (rscId.equals(EMAIL_NAME)) {
                                            this.etEmailName = this.getEditTextFromWidget(viewWidget);
                                        } else if (rscId.equals(EMAIL_ADDRESS)) {
                                            this.etEmail = this.getEditTextFromWidget(viewWidget);
                                        }
                                    }
                                }
                            }
                        }

                        // The view is returned even if some widgets were not found. The fields for
                        // those widgets stay null.
                        return view;
                    }
                }
            }
        }

        // Returning null makes createView fall back to the built-in layout.
        return null;
    }

    /**
     * An EditText is returned directly. Any other view is cast to GnEditText and its inner field
     * is returned, so a different type throws ClassCastException.
     */
    private EditText getEditTextFromWidget(View viewWidget) {
        if (viewWidget instanceof EditText) {
        	return (EditText) viewWidget;
        } else {
            return ((GnEditText) viewWidget).getEditText();
        }
    }

    public void setOnEmailDialogEventListener(OnEmailDialogEventListener onEmailDialogListener) {
        this.onEmailDialogListener = onEmailDialogListener;
    }

    /**
     * When no listener is set, nothing happens. Otherwise the listener receives the same DtEmail
     * object that the dialog edited.
     */
    public void notifyOnEmailDialogEventListenerClose() {
        if (onEmailDialogListener != null) {
            onEmailDialogListener.onDialogClosed(emails);
        }
    }

    public interface OnEmailDialogEventListener {
        public void onDialogClosed(DtEmail emails);
    }

    @Override
    public void onBackPressed() {
        // The listener is notified before the base handler closes the dialog.
        notifyOnEmailDialogEventListenerClose();
        super.onBackPressed();
    }
}
