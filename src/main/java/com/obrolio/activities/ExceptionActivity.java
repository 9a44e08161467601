package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.services.EmailService;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.CrashReporter;
import com.obrolio.utils.Preferences;

/**
 * Crash screen, started by CrashReporter in a new process after an uncaught exception. It shows
 * the stack trace and lets the user send the report to a mail app, queue it for EmailService, or
 * restart the app that was running. With PREF_KEY_AUTOMATIC_CRASHES the report is queued at once.
 */
public class ExceptionActivity extends Activity {

    private static final String TAG = ExceptionActivity.class.getName();

    private String stackTraceHtml;
    private String logCat;
    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StorageHandler.getInstance(this);

        stackTraceHtml = getIntent().getStringExtra("bugReportStackTrace");
        logCat = getIntent().getStringExtra("bugReportLogCat");
        appId = getIntent().getStringExtra("beforeCrashObrolioAppId");
        Logger.log(Logger.LogGroup.EXCEPTION, TAG, "crash of " + appId + ": " + logCat);

        TextView trace = new TextView(this);
        trace.setText(Html.fromHtml(stackTraceHtml == null ? "" : stackTraceHtml));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(trace);

        Button send = new Button(this);
        send.setText("Send report");
        send.setOnClickListener(v -> CrashReporter.sendBugReportEmail(title(), stackTraceHtml));
        Button save = new Button(this);
        save.setText("Save report");
        save.setOnClickListener(v -> {
            saveReport();
            v.setEnabled(false);
        });
        Button restart = new Button(this);
        restart.setText("Restart");
        restart.setOnClickListener(v -> restart());

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(restart, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (Preferences.getBoolean("PREF_KEY_AUTOMATIC_CRASHES", false)) {
            if (savedInstanceState == null) {
                saveReport();
            }
            save.setEnabled(false);
        }
    }

    private String title() {
        return StringResources.getInstance().getString("@string/$emailBugReportErrorSubject");
    }

    private void saveReport() {
        CrashReporter.saveBugReport(title(), stackTraceHtml);
        startService(new Intent(this, EmailService.class));
    }

    private void restart() {
        Intent intent = new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (appId != null) {
            intent.putExtra(Intent.EXTRA_TEXT, appId);
        }
        startActivity(intent);
        finish();
    }
}
