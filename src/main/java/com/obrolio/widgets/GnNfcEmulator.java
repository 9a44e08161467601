package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.utils.ArrayUtils;

import java.nio.charset.StandardCharsets;

/**
 * Test widget that stands in for an NFC tag: the tag code typed into its field is delivered to the
 * activity as a discovered tag when its button is pressed. gn:machinePrefix is put before the code
 * in the tag's text record.
 */
public class GnNfcEmulator extends LinearLayout {

    private static final String TAG = GnNfcEmulator.class.getName();

    private final EditText editText;

    public GnNfcEmulator(Context context, int orientation) {
        this(context, (AttributeSet) null);
    }

    public GnNfcEmulator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint("NFC");
        Button button = new Button(context);
        button.setText("NFC");
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String prefix = ArrayUtils.getTagValue("gn:machinePrefix", getTag());
                nfcScanSimulate((Activity) getContext(), getContext().getClass(), prefix == null ? "" : prefix,
                        editText.getText().toString().trim());
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Builds the intent of a discovered tag: the id is the tag code (hex digits as bytes, other
     * text as its UTF-8 bytes), the NDEF text record holds prefix and code. A LayoutActivity gets
     * it directly, any other target as a new intent.
     */
    public static void nfcScanSimulate(Activity activity, Class<?> target, String machinePrefix, String tagCode) {
        Intent intent = new Intent(activity, target);
        intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NfcAdapter.EXTRA_ID, tagId(tagCode));
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", machinePrefix + tagCode));
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        Logger.log(Logger.LogGroup.OTHER, TAG, "automation - simulated NFC tag " + machinePrefix + tagCode);
        if (activity instanceof LayoutActivity && target.isInstance(activity)) {
            ((LayoutActivity) activity).handleNewIntent(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    private static byte[] tagId(String tagCode) {
        String hex = tagCode.replace(":", "").replace(" ", "");
        if (hex.length() % 2 == 0 && hex.matches("[0-9a-fA-F]+")) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        return tagCode.getBytes(StandardCharsets.UTF_8);
    }
}
