/*
 * Lets the user choose a document through the system chooser and hands the result back through a
 * ProcessFinishListener. startPicker registers this object as the LayoutActivity's document
 * listener, then launches an ACTION_GET_CONTENT chooser with the caller's request code.
 * deliverResult wraps the given document data in a Bundle under "DOCUMENT_DATA" for the callback.
 * showNotPickedMessage informs the user when nothing was chosen.
 */
package com.obrolio.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.AppToast;
import com.obrolio.resources.StringResources;
import com.obrolio.services.callbacks.ProcessFinishListener;

public class DocumentPicker {

    private static final String TAG = "com.obrolio.services.d";

    private Context context;
    private ProcessFinishListener resultCallback;
    private int requestCode;

    public DocumentPicker(Context c, ProcessFinishListener callback, int requestCode) {
        this.context = c;
        this.resultCallback = callback;
        this.requestCode = requestCode;
    }

    public void startPicker() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/excel", "application/csv", "application/x-excel", "application/doc", "text/*"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((LayoutActivity)context).setDocumentListener(this);
        ((Activity)context).startActivityForResult(Intent.createChooser(intent, "Select Document"), requestCode);
    }

    public void deliverResult(String documentData) {
        Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        Bundle resultBundle = new Bundle();
        resultBundle.putString("DOCUMENT_DATA", documentData);

        resultCallback.processFinish(resultBundle);
    }

    public void showNotPickedMessage() {
        try {
            // Shown only when the context is a live Activity; any failure while showing it is
            // logged and swallowed.
            if (context != null && context instanceof Activity && !((Activity)context).isDestroyed()) {
                AppToast.makeText(context, "@string/$documentServiceDocumentIsNotPickedToast", StringResources.getInstance().getString("@string/$documentServiceDocumentIsNotPickedToast"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
