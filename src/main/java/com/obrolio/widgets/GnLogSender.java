/*
 * Button that packages diagnostics and hands them to an email app when clicked. Both constructors
 * call setupWidget, so the click listener is installed at construction; the other lifecycle
 * methods do nothing. A click shows a wait toast when the context is a live Activity, writes the
 * filtered logcat and all preferences to files in the log directory, and passes the timestamped
 * names to sendEmail, which attaches the files that exist through FileProvider.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obrolio.actions.ActionResolver;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.logging.AppToast;
import com.obrolio.logging.SystemLog;
import com.obrolio.resources.StringResources;
import com.obrolio.layout.LayoutParser;
import com.obrolio.utils.CrashReporter;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class GnLogSender extends Button implements GnWidgetLifeCycle
{
    /**
     * Used for the toast, the preference dump, the FileProvider lookup and startActivity.
     */
    private Context context;

    public GnLogSender(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        setupWidget();
    }

    public GnLogSender(Context context)
    {
        super(context);
        this.context = context;

        setupWidget();
    }

    @Override
    public void setupWidget()
    {
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The toast appears only for an Activity that is not destroyed; any failure
                    // here is printed and packaging still proceeds.
                    if(context != null)
                    {
                        if(context instanceof Activity)
                        {
                            Activity act = (Activity) context;
                            if(!act.isDestroyed())
                            {
                                AppToast.makeText(context, "()", "Please wait packaging all data for send.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch (Exception e){e.printStackTrace();}

                // The filtered log is written twice: once under a fixed name that is overwritten
                // on every click, and once with a millisecond prefix, "<millis>_obrolio_log.txt".
                // Only the prefixed copy is attached.
                String fnHardLog = "_obrolio_log.txt";
                // Each call dumps logcat afresh, keeping only lines matched by the pattern: one of
                // the letters V, D, I, W, E, F or S followed later by com.obrolio or one of the
                // listed tags.
                DatabaseInitializer.instance.writeFile(AppFiles.INSTANCE.getLogDirectory().resolveChild(fnHardLog), ArrayUtils.filterLines(".+(V|D|I|W|E|F|S).+(com\\.obrolio|TDROUTER|TDDatabase|REPLICATION_TEST).+" ,SystemLog.dumpLogcat()));
                fnHardLog = System.currentTimeMillis() + fnHardLog;
                DatabaseInitializer.instance.writeFile(AppFiles.INSTANCE.getLogDirectory().resolveChild(fnHardLog), ArrayUtils.filterLines(".+(V|D|I|W|E|F|S).+(com\\.obrolio|TDROUTER|TDDatabase|REPLICATION_TEST).+" ,SystemLog.dumpLogcat()));

                String fnParamLog = "_obrolio_params.txt";
                // Its millisecond prefix comes from a separate clock read, so it can differ from
                // the log file's prefix.
                fnParamLog = System.currentTimeMillis() + fnParamLog;
                // Preferences are written whole (login values masked); they are no logcat lines.
                DatabaseInitializer.instance.writeFile(AppFiles.INSTANCE.getLogDirectory().resolveChild(fnParamLog), Preferences.getAllAsString(context, false));

                sendEmail(fnHardLog, fnParamLog);
            }
        });
    }

    /**
     * File names are resolved inside the log directory. Missing files are skipped; if none exist, the intent has no attachments.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity context.
     */
    public void sendEmail(String fnLog, String fnPar)
    {

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, StringResources.getInstance().getString("@string/$emailLogErrorSubject"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, StringResources.getInstance().getString("@string/$emailLogErrorBody"));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Recipients come from CrashReporter.RECIPIENTS.
        emailIntent.putExtra(Intent.EXTRA_EMAIL , CrashReporter.RECIPIENTS);
        ArrayList<String> fileList = new ArrayList<>();
        fileList.add(AppFiles.INSTANCE.getLogDirectory().resolveChild(fnLog).getPath());
        fileList.add(AppFiles.INSTANCE.getLogDirectory().resolveChild(fnPar).getPath());

        ArrayList<Uri> imageUris = new ArrayList<>();
        for(String file : fileList) {
            File fileIn = new File(file);
            if(fileIn.exists())
                imageUris.add(FileProvider.getUriForFile(context, "com.obrolio.roadSafetyChecklist.provider", fileIn));
        }
        if(imageUris.size() > 0) {
            // Read permission on the content URIs is granted only when at least one file is
            // attached.
            emailIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(emailIntent);
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    /**
     * Handles no attributes; returning false leaves every attribute to the caller.
     */
    @Override
    public boolean invokeObrolioMethod(String aribute, View view, String sValue, String devalValue, LayoutParser XMLParser) {
        return false;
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
    public void setGlobalEventHandlerReference(ActionResolver ActionResolver) {

    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void onSetTagComplete(Object o) {
    }
}
