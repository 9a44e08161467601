/*
 * Builds and shows the app's Android dialogs: error messages, an update offer, a restoration
 * question, a break-point pause, a location-settings prompt and progress dialogs. Unless a method
 * is given a context, the dialog is built on StorageHandler.getInstance().getContext(), which must
 * be a live activity for a window to appear; several click handlers also cast it to Activity or
 * LayoutActivity. Most error helpers pass their arguments to showErrorDialogFull or
 * showErrorDialogAndExit. Those build a non-cancelable dialog from HTML text with a localized OK
 * button, show it, and log the message. Exceptions thrown while showing are printed and swallowed.
 * The update dialog's throttle state lives in two static fields.
 */
package com.obrolio.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.AppToast;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ZipConfigDeployer;
import com.obrolio.storage.database.Flags;

import java.util.ArrayList;

public class DialogHelper {

    /**
     * Used as the log tag by every Logger call in this class.
     */
    private static final String TAG = "com.obrolio.utils.s";

    // Show message with simple error dialog.
    public static void showErrorDialog(String msg) {
        // Passing -1 as iconRes means no icon, and a null title means setTitle is never called.
        showSimpleErrorDialog(msg, -1, null);
    }

    // Show message with simple error dialog and a title holding the code.
    public static AlertDialog showErrorDialogWithCode(int code, String msg) {
        // The title is the localized code title directly followed by the code in brackets, e.g.
        // code 42 appends "(42)" with no space.
        return showErrorDialogFull(msg, -1, StringResources.getInstance().getString("@string/$msgBoxCodeTitle") + "(" + code + ")", false);
    }

    // Show message with error dialog titled with the given title and the code in brackets.
    public static AlertDialog showErrorDialogWithCodeAndTitle(int code, String msg, String title) {
        return showErrorDialogFull(msg, -1, title + "(" + code + ")", false);
    }

    // Show message with simple error dialog.
    public static void showSimpleErrorDialog(String msg, int iconRes, String errorTitle) {
        showErrorDialogFull(msg, iconRes, errorTitle, false);
    }

    // Show message with simple error dialog and the given title.
    public static void showErrorDialogWithTitle(String msg, String title) {
        showErrorDialogFull(msg, -1, title, false);
    }

    // Show message with error dialog; optionally finishes the activity on confirm.
    public static AlertDialog showErrorDialogFull(String msg, int iconRes, String errorTitle, final boolean finishActivity) {

        // The dialog is built on whatever StorageHandler currently holds, so it attaches to that
        // activity rather than to the caller's.
        AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
        // msg is parsed as HTML, so its tags are rendered. setCancelable(false) leaves the OK
        // button as the only way to close the dialog.
        builder.setMessage(Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed first. When finishActivity is set, the
                        // StorageHandler context is then cast to Activity and finished, and that
                        // cast throws if the context is not an activity.
                        dialog.cancel();
                        if (finishActivity) {
                            ((Activity) StorageHandler.getInstance().getContext()).finish();
                        }
                    }

                });

        if (errorTitle != null) {
            builder.setTitle(errorTitle);
        }

        // Show icon.
        if (iconRes != -1) {
            Drawable d = StorageHandler.getInstance().getContext().getResources().getDrawable(iconRes);
            if (d != null) {
                builder.setIcon(d);
            }
        }

        AlertDialog alert = builder.create();
        // When the application is not active the dialog is still created and returned but not
        // shown, so a caller may show it later.
        if (ObrolioLauncherApplication.isActive()) {
            try {
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Newlines are flattened so the log entry stays on one line. msg must not be null, or
        // replace throws here.
        Logger.log(Logger.LogGroup.INFO, TAG, "showErrorDialog(): " + msg.replace("\n", " "));

        // Returned whether or not show() ran or succeeded.
        return alert;

    }

    // Show message with error dialog; confirming it goes back to login.
    public static AlertDialog showErrorDialogAndBackToLogin(int code, String msg, String errorTitle) {

        AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
        builder.setMessage(Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Confirming closes the dialog and then calls backToLogin with null for
                        // both of its arguments.
                        new ActionHandler(ActionResolver.getInstance()).backToLogin(null, null);
                    }

                });

        if (errorTitle != null) {
            // The code appears only inside the title, so with a null errorTitle the code is not
            // shown to the user at all.
            builder.setTitle(errorTitle + "(" + code + ")");
        }

        AlertDialog alert = builder.create();
        if (ObrolioLauncherApplication.isActive()) {
            try {
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Logger.log(Logger.LogGroup.INFO, TAG, "showErrorDialogAndBackToLogin(): " + msg.replace("\n", " "));

        return alert;

    }

    // Only one button at dialog
    public static void showSingleButtonDialog(String msg, final String strButton, int iconRes) {

        AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
        builder.setMessage(Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(strButton, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });

        // Show icon.
        if (iconRes != -1) {
            Drawable d = StorageHandler.getInstance().getContext().getResources().getDrawable(iconRes);
            if (d != null) {
                builder.setIcon(d);
            }
        }

        // This method returns nothing, so the caller has no handle with which to dismiss the
        // dialog.
        AlertDialog alert = builder.create();
        // Unlike showErrorDialogFull, this shows regardless of
        // ObrolioLauncherApplication.isActive().
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This entry uses the showErrorDialog() label, so in the log it looks the same as entries
        // from the other error helpers.
        Logger.log(Logger.LogGroup.INFO, TAG, "showErrorDialog(): " + msg.replace("\n", " "));

    }

    // Show message with error dialog; optionally exits the app on confirm.
    public static void showErrorDialogWithFlags(String msg, final boolean exitApp, boolean errorLog) {
        // The title is an empty string rather than null, so showErrorDialogAndExit still calls
        // setTitle with "".
        showErrorDialogForActivity(msg, -1, "", exitApp, errorLog);
    }

    // Show message with error dialog and a title holding the code; optionally
    // exits the app on confirm.
    public static void showErrorDialogWithCodeAndFlags(int code, String msg, final boolean exitApp, boolean errorLog) {
        // Same title format as showErrorDialogWithCode, but the dialog goes through the
        // exit-capable path and can also write an EXCEPTION log entry.
        showErrorDialogForActivity(msg, -1, StringResources.getInstance().getString("@string/$msgBoxCodeTitle") + "(" + code + ")", exitApp, errorLog);
    }

    // Show message with simple error dialog.
    public static void showErrorDialogInContext(Context context, String msg, final boolean exitApp) {
        // Uses the caller's context and never writes the EXCEPTION log entry.
        showErrorDialogAndExit(context, msg, -1, "", exitApp);
    }

    // Show message with error dialog in the given context; optionally exits the app on confirm.
    public static void showErrorDialogAndExit(final Context context, String msg, int iconRes, String title, final boolean exitApp) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final String strBtnText = StringResources.getInstance().getString("@string/$msgBoxErrorDialogOk");
        // If the looked-up text still starts with "@string/", it is treated as unresolved and the
        // packaged R.string.msgBoxErrorDialogOk text is used instead.
        String buttonText = strBtnText.startsWith("@string/") ? context.getString(R.string.msgBoxErrorDialogOk) : strBtnText;

        builder.setMessage(Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() is guarded on its own so that the exit step below still runs if
                        // closing the dialog throws.
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (exitApp) {
                            ((Activity) (context instanceof Activity ? context : StorageHandler.getInstance().getContext())).finish();
                            // Finishes the context passed in when it is an activity (else the
                            // StorageHandler activity), then ends the whole process.
                            System.exit(0);
                        }

                    }

                });

        if (title != null) {
            builder.setTitle(title);
        }

        // Show icon.
        if (iconRes != -1) {
            // The icon is loaded through the StorageHandler context, not the context passed in.
            Drawable d = StorageHandler.getInstance().getContext().getResources().getDrawable(iconRes);
            if (d != null) {
                builder.setIcon(d);
            }
        }

        // If create or show fails here, the same builder is posted to the main looper and the
        // dialog is created and shown there instead. A failure of that retry is only printed.
        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            // Retry on the main thread.
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            builder.create().show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // This runs before any posted retry does, so the message is logged whether or not the
        // dialog is ever shown.
        Logger.log(Logger.LogGroup.INFO, TAG, "showErrorDialog(): " + msg.replace("\n", " "));

    }

    // Show message with simple error dialog.
    public static void showErrorDialogForActivity(String msg, int iconRes, String title, boolean exitApp, boolean errorLog) {
        // errorLog also records the message as an exception in the log.
        if (errorLog) {
            // The raw msg, newlines included, goes to the EXCEPTION group, in addition to the INFO
            // entry written by showErrorDialogAndExit.
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, msg);
        }
        showErrorDialogAndExit(StorageHandler.getInstance().getContext(), msg, iconRes, title, exitApp);
    }

    /**
     * Holds the last update dialog created, so that a call made while it is still visible is
     * ignored.
     */
    private static AlertDialog updateDialog = null;
    /**
     * Time in milliseconds of the last successful show. It starts at 0, so the first call always
     * passes the time check.
     */
    private static long lastUpdateDialogTime;

    // Invalid value for input control gn_editText.
    public static void showInvalidInputDialog(View v, String invalidReason, boolean exitApp) {
        // The message starts with the view's class name on its own line, followed by the reason.
        String msg = "Class : " + v.getClass().getName() + "\n" + invalidReason;
        showErrorDialogAndExit(v.getContext(),
                msg,
                R.drawable.indicator_input_error,
                StringResources.getInstance().getString("@string/$msgBoxGnEditTextErrorInvalidValueAtt"), exitApp);
    }

    // Show the update dialog, at most once every five minutes and never twice at once.
    public static void showUpdateDialog(String fileName, String oldVersion, String newVersion) {
        // 300000 ms is five minutes. If the last show was at time t, a call at t+299999 returns
        // here and a call at t+300000 goes on.
        if (lastUpdateDialogTime + 300000L > System.currentTimeMillis()) {
            return;
        }
        // Covers a dialog that is still open after the five minutes have passed.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(Html.fromHtml(StringResources.getInstance().getString("@string/$updateDialogTitle")));
        // The message format takes oldVersion as its first argument and newVersion as its second.
        builder.setMessage(Html.fromHtml(String.format(StringResources.getInstance().getString("@string/$updateDialogMessage"), oldVersion, newVersion)));

        builder.setPositiveButton(StringResources.getInstance().getString("@string/$updateDialogButtonNow"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Deploys fileName plus ".zip" from the config-sets directory. Any exception
                    // from the deploy skips both the toast and the exit, and is only printed.
                    ZipConfigDeployer.deployZipFile(AppFiles.INSTANCE.getConfigSetsDirectory().resolveChild(fileName + ".zip"), fileName, false);
                    try {
                        // The toast is shown only when the StorageHandler context is an activity
                        // that has not been destroyed.
                        if (StorageHandler.getInstance().getContext() != null && StorageHandler.getInstance().getContext() instanceof Activity && !((Activity)StorageHandler.getInstance().getContext()).isDestroyed()) {
                            AppToast.makeText(
                                    StorageHandler.getInstance().getContext(),
                                    // Update succeeded.
                                    "@string/$updateDialogSuccess",
                                    String.format(StringResources.getInstance()
                                            .getString("@string/$updateDialogSuccess"), oldVersion, newVersion), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // The toast has its own try block, so a toast failure does not prevent the
                        // exit below.
                        e.printStackTrace();
                    }
                    ((LayoutActivity)StorageHandler.getInstance().getContext()).exitApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // "Later" only closes the dialog, and because the timestamp was set at show time the next
        // offer is held back for five minutes.
        builder.setNegativeButton(StringResources.getInstance().getString("@string/$updateDialogButtonLater"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The field is set before show(). If show fails, the stored dialog is not showing, so it
        // does not block the next call, and the timestamp is left unchanged.
        AlertDialog alert = updateDialog = builder.create();
        try {
            alert.show();
            // The timestamp is set only after a successful show, so a failed show does not start
            // the five-minute wait.
            lastUpdateDialogTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The message is logged as plain text after its HTML is converted.
        Logger.log(Logger.LogGroup.INFO, TAG, "showUpdateDialog(): " + Html.fromHtml(String.format(StringResources.getInstance().getString("@string/$updateDialogMessage"), oldVersion, newVersion)).toString().replace("\n", " "));

    }

    /**
     * Returns null if building or configuring the dialog throws, for example on a null msg. If
     * only show() fails, the unshown dialog is still returned.
     */
    public static ProgressDialog createProgressDialogWithCancel(Context context, String msg, int style, boolean indeterminate, int cur, int max, DialogInterface.OnClickListener cancelListener) {
        ProgressDialog dialog = null;
        try {
            dialog = new ProgressDialog(context);
            // Turns each literal backslash-n pair in msg into a real line break.
            dialog.setMessage(msg.replace("\\n", "\n"));
            dialog.setIndeterminate(indeterminate);
            dialog.setProgressStyle(style);
            dialog.setMax(max);
            dialog.setProgress(cur);
            dialog.setCancelable(false);
            // Cancel.
            dialog.setButton(StringResources.getInstance().getString("@string/$photoServiceCancelDialog"), cancelListener);
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            return null;
        }
        return dialog;
    }

    /**
     * Works the same as createProgressDialogWithCancel but adds no button, and the dialog cannot
     * be cancelled, so the caller must dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context, String msg, int style, boolean indeterminate, int cur, int max) {
        ProgressDialog dialog = null;
        try {
            dialog = new ProgressDialog(context);
            dialog.setMessage(msg.replace("\\n", "\n"));
            dialog.setIndeterminate(indeterminate);
            dialog.setProgressStyle(style);
            dialog.setMax(max);
            dialog.setProgress(cur);
            dialog.setCancelable(false);
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            return null;
        }
        return dialog;
    }

    public static void updateProgressDialog(ProgressDialog dialog, int cur, int max) {
        // When cur exceeds max, max and progress are first reset to 0 before the new values are
        // applied.
        if (cur > max) {
            dialog.setMax(0);
            dialog.setProgress(0);
        }
        // A max of 0 becomes 1, e.g. cur 0 and max 0 leave the bar at 0 of 1. A null dialog throws
        // here, because nothing in this method catches it.
        dialog.setMax(max == 0 ? 1 : max);
        dialog.setProgress(cur);
    }

    public static boolean dismissProgressDialog(ProgressDialog dialog) {
        try {
            // The destroyed check looks at the StorageHandler activity, not at the dialog's own
            // context. A failed cast is caught, and the method returns false.
            if (dialog != null && !((Activity) StorageHandler.getInstance().getContext()).isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
                // true only when this call actually dismissed a showing dialog.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * show() does not wait for the user, so Flags.restoreState is set later, when a button is
     * pressed, after this method has returned.
     */
    public static void showRestorationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxRestorationDialogTitle")));
        builder.setMessage(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxRestorationDialogMessage")));

        builder.setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxRestorationDialogYes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The dialog cannot be cancelled, so Flags.restoreState changes only when one of
                    // the two buttons is pressed.
                    Flags.restoreState = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(StringResources.getInstance().getString("@string/$msgBoxRestorationDialogNo"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Flags.restoreState = false;
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showBreakPointDialog(final View view, final ActionResolver resolver, String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxBreakPointDialogTitle")));
        // msg must not be null. An empty msg shows only the standard text; otherwise "(msg)" is
        // put on a line before it.
        if (msg.equals("")) {
            builder.setMessage(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxBreakPointDialogMessage")));
        } else {
            // Joining the converted HTML to a String keeps only its plain text, so any formatting
            // in this message is lost.
            builder.setMessage("(" + msg + ")\n" + Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxBreakPointDialogMessage")));
        }
        builder.setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxBreakPointDialogContinue"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The click runs on the main thread, so this Handler posts back to it and resumes
                // after the click has been handled. If LayoutActivity.instance is null, the held
                // actions are never resumed.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (LayoutActivity.instance != null) {
                            LayoutActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Resume the actions held at the break point.
                                    resolver.whileActive = false;
                                    if (resolver.pendingActions != null) {
                                        // The list is copied and the field set to null before
                                        // runActions, so the list being run is no longer the one
                                        // the resolver holds.
                                        ArrayList actions = new ArrayList<>(resolver.pendingActions);
                                        resolver.pendingActions = null;
                                        resolver.runActions(actions, view);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static AlertDialog showSingleChoiceDialogNoContext(String msg, int iconRes, String errorTitle, final String strBtnText, final DialogInterface.OnClickListener okListener) {
        // A null context makes createSingleButtonDialog fall back to the StorageHandler context.
        return showSingleChoiceDialog(null, msg, iconRes, errorTitle, strBtnText, okListener);
    }

    // Builds, without showing, a dialog with a single button that calls the given listener.
    public static AlertDialog createSingleButtonDialog(Context context, String msg, int iconRes, String errorTitle, final String strBtnText, final DialogInterface.OnClickListener okListener) {

        // Unlike most methods here, the caller's context is used when given. The icon below still
        // comes from the StorageHandler context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context == null ? StorageHandler.getInstance().getContext() : context);
        builder.setMessage(Html.fromHtml(msg))
            .setCancelable(false)
            .setPositiveButton(strBtnText, okListener);

        if (errorTitle != null) {
            builder.setTitle(errorTitle);
        }

        // Show icon.
        if (iconRes != -1) {
            Drawable d = StorageHandler.getInstance().getContext().getResources().getDrawable(iconRes);
            if (d != null) {
                builder.setIcon(d);
            }
        }

        // The dialog is built but not shown; okListener receives the click, and the dialog closes
        // when the button is pressed.
        return builder.create();
    }

    // Show message with a single button that calls the given listener.
    public static AlertDialog showSingleChoiceDialog(Context context, String msg, int iconRes, String errorTitle, final String strBtnText, final DialogInterface.OnClickListener okListener) {

        AlertDialog alert = createSingleButtonDialog(context, msg, iconRes, errorTitle, strBtnText, okListener);
        // The dialog is shown only while the application is active, but it is returned either way.
        if (ObrolioLauncherApplication.isActive()) {
            try {
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // msg must not be null, because replace is called on it after the dialog has already been
        // built.
        Logger.log(Logger.LogGroup.INFO, TAG, "showSingleChoiceDialog(): " + msg.replace("\n", " "));

        return alert;

    }

    // Ask the user to open the location settings.
    public static void showGpsModuleDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxGpsModuleDialogTitle")));
        builder.setMessage(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxGpsModuleDialogMessage")));

        builder.setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxGpsModuleDialogYes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Opens the system location settings screen from the StorageHandler context. A
                    // failure, such as no activity being able to handle the intent, is only
                    // printed.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    StorageHandler.getInstance().getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // "No" only closes the dialog and leaves the location settings unchanged.
        builder.setNegativeButton(StringResources.getInstance().getString("@string/$msgBoxGpsModuleDialogNo"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
