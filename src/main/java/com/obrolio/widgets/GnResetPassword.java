/*
 * Builds the reset form in code, with two masked fields and a cancel/confirm button row, over a
 * nearly opaque white backdrop. Confirm checks the fields on the main thread, then runs send on
 * the shared executor, which posts a JSON body with ticket and password and parses the reply as an
 * SsoUser. The outcome is posted back to the main looper, where the dialog is shown and the
 * overlay is removed on success. setTicket has to be called before confirm, because send reads
 * ticket when the request is built.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.SsoUser;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.utils.DialogHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Overlay shown when the app was opened from a password-reset link: the new password is typed
 * twice and sent to the SSO server together with the link's ticket ("reset_password.json",
 * answer code "0" on success). The overlay closes on success or cancel.
 */
public class GnResetPassword extends LinearLayout {

    private static final String TAG = GnResetPassword.class.getName();

    private final EditText password;
    private final EditText passwordRepeat;
    private final Button confirm;
    /**
     * Set only through setTicket and read on the executor thread by send.
     */
    private String ticket;

    public GnResetPassword(Context context, int orientation) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Alpha 230 of 255 lets the screen behind show through faintly.
        setBackgroundColor(Color.argb(230, 255, 255, 255));
        // A clickable view consumes the touches it receives, so taps on the backdrop do not reach
        // the views beneath the overlay.
        setClickable(true);
        // 24 dp converted to pixels; at density 2.0 this gives 48 px on each side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        password = passwordField("@string/$resetPasswordNew");
        passwordRepeat = passwordField("@string/$resetPasswordRepeat");
        confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(password, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(passwordRepeat, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private EditText passwordField(String hintKey) {
        EditText field = new EditText(getContext());
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The hint key is resolved through StringResources, so the text follows the app's string
        // tables.
        field.setHint(StringResources.getInstance().getString(hintKey));
        return field;
    }

    public void setTicket(String ticketUri) {
        this.ticket = ticketUri;
    }

    private void close() {
        // Hidden first, then detached when the parent is a ViewGroup; without a ViewGroup parent
        // the view only becomes invisible.
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void submit() {
        final String newPassword = password.getText().toString();
        // An empty first field or any difference between the two fields stops here with an error
        // on the repeat field, and nothing is sent.
        if (newPassword.isEmpty() || !newPassword.equals(passwordRepeat.getText().toString())) {
            passwordRepeat.setError(StringResources.getInstance().getString("@string/$msgBoxSignUpEmailRepeatValidation"));
            return;
        }
        // Disabled while the request runs so a second tap cannot send another request; it is
        // re-enabled on the main thread whatever the outcome.
        confirm.setEnabled(false);
        // Android does not allow network calls on the main thread, so send runs on the executor.
        ObrolioLauncherApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final SsoUser answer = send(newPassword);
                // View changes must happen on the main thread, so the result is handed to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        confirm.setEnabled(true);
                        // Only code "0" counts as success; a null answer (the request failed) and
                        // any other code both show the no-response message and leave the overlay
                        // open.
                        if (answer != null && "0".equals(answer.getCode())) {
                            DialogHelper.showErrorDialogInContext(getContext(),
                                    StringResources.getInstance().getString("@string/$msgBoxResetPasswordSuccess"), false);
                            close();
                        } else {
                            DialogHelper.showErrorDialogInContext(getContext(),
                                    StringResources.getInstance().getString("@string/$msgBoxLoginNoResponseServer"), false);
                        }
                    }
                });
            }
        });
    }

    private SsoUser send(String newPassword) {
        try {
            Map<String, String> body = new HashMap<>();
            body.put("ticket", ticket);
            body.put("password", newPassword);
            Request request = new Request.Builder()
                    .addHeader("Accept", "application/json")
                    .url(ServerEndpoints.getSsoUrl("reset_password.json"))
                    .post(RequestBody.create(ObrolioLauncherApplication.objectMapper.writeValueAsString(body), MediaType.get("application/json")))
                    .build();
            // try-with-resources closes the response after its body has been read.
            try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                return ObrolioLauncherApplication.objectMapper.readValue(response.body().string(), SsoUser.class);
            }
        } catch (IOException e) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "password reset failed: " + e.getMessage());
            return null;
        }
    }
}
