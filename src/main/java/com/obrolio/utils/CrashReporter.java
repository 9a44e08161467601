/*
 * Gathers crash and bug diagnostics and sends them by email. As the uncaught-exception handler,
 * uncaughtException prunes old bugReport logcat dumps, writes a new one, turns the stack trace
 * into HTML and plain text, passes both to ExceptionActivity and ends the process. saveBugReport
 * and sendBugReportEmail both write a logcat dump and a preferences dump under one millisecond
 * prefix. saveBugReport then queues a mail through EmailBuilder, while sendBugReportEmail opens an
 * ACTION_SEND_MULTIPLE intent. Both mail bodies come from buildReportHtml.
 */
package com.obrolio.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.ExceptionActivity;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.logging.Logger;
import com.obrolio.logging.SystemLog;
import com.obrolio.resources.StringResources;
import com.obrolio.services.DeviceIds;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.database.EmailBuilder;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

   private static final String TAG = "com.obrolio.utils.g";

    /**
     * Used twice: passed whole as EXTRA_EMAIL, and joined with commas for the stored email in
     * saveBugReport.
     */
    public final static String[] RECIPIENTS = {
        "bugreports@tracker.example"
    };

    /**
     * Stores the report as a pending email instead of opening a mail app: both dumps become
     * name-to-path attachments, saved with the joined recipients and the last logged user. An id
     * of -1 means the save failed; this is only logged, never thrown.
     */
    public static void saveBugReport(String bugTitle, String bugDetails) {
        LinkedHashMap<String, String> attachments = new LinkedHashMap<String, String>();
        long currentTimeMillis = System.currentTimeMillis();
        // Both file names share one currentTimeMillis prefix, so the log and params files of one
        // report pair up.
        String logTag = currentTimeMillis + "_obrolio_log.txt";
        String propTag = currentTimeMillis + "_obrolio_params.txt";
        DatabaseInitializer.instance.writeFile(AppFiles.INSTANCE.getRootDirectory().getOrCreateDirectory(logTag), SystemLog.dumpLogcat());
        DatabaseInitializer.instance.writeFile(AppFiles.INSTANCE.getRootDirectory().getOrCreateDirectory(propTag), Preferences.getAllAsString(StorageHandler.getInstance().getContext(),false));
        attachments.put(logTag, AppFiles.INSTANCE.getRootDirectory().resolveChild(logTag).getPath());
        attachments.put(propTag, AppFiles.INSTANCE.getRootDirectory().resolveChild(propTag).getPath());
        String recipients = "";
        for(String recipient : RECIPIENTS) {
            recipients += (recipient + ",");
        }
        String usr = Preferences.getString("lastLoggedUser", null);
        // substring drops the loop's trailing comma, e.g. one recipient gives "x," then "x"; this
        // needs RECIPIENTS to hold at least one entry, as substring(0, -1) would throw. usr may be
        // null since no default is given.
        long id = EmailBuilder.saveEmail(bugTitle, buildReportHtml(bugDetails), recipients.substring(0, recipients.length() - 1),"", "", attachments, usr);
        if (id != -1) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "bugReport saved to email database");
        } else {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "bugReport not saved to email database!");
        }
    }


    /**
     * Sends the report as an HTML body with the two dump files as streams. Any exception,
     * including no app able to take the intent, is caught and printed, so callers never see a
     * failure.
     */
    public static void sendBugReportEmail(String bugTitle, String bugDetails) {
        try {

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, bugTitle);
            emailIntent.putExtra(Intent.EXTRA_TEXT, toHtml(bugDetails));
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // non-Activity context, and this context comes from StorageHandler.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, RECIPIENTS);

            long currentTimeMillis = System.currentTimeMillis();
            String logTag = currentTimeMillis + "_obrolio_log.txt";
            String propTag = currentTimeMillis + "_obrolio_params.txt";
            DatabaseInitializer.instance.writeFile(AppFiles.INSTANCE.getRootDirectory().getOrCreateDirectory(logTag), SystemLog.dumpLogcat());
            DatabaseInitializer.instance.writeFile(AppFiles.INSTANCE.getRootDirectory().getOrCreateDirectory(propTag), Preferences.getAllAsString(StorageHandler.getInstance().getContext(),false));
            List<String> filePaths = new ArrayList<>();
            filePaths.add(AppFiles.INSTANCE.getRootDirectory().resolveChild(logTag).getPath());
            filePaths.add(AppFiles.INSTANCE.getRootDirectory().resolveChild(propTag).getPath());

            // Only files that exist become URIs through getApkUri; if none exist, EXTRA_STREAM is
            // left out and the mail has no attachments.
            ArrayList<Uri> uri = new ArrayList<>();
            for (String filePath : filePaths) {
                File file = new File(filePath);
                if (file.exists()) {
                    uri.add(DownloadUpdateApkService.INSTANCE.getApkUri(ObrolioLauncherApplication.instance.getApplicationContext(), file));
                }
            }
            if (uri.size() > 0) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            StorageHandler.getInstance().getContext().startActivity(emailIntent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins <br>-separated lines: fixed tracking fields, a localized title, a UTC creation time,
     * app and device details. bugReport is appended unescaped, so callers may pass markup such as
     * the <br /> trace from uncaughtException.
     */
    private static String buildReportHtml(String bugReport) {
        String result = "";
        String appTitle = Preferences.getString("aa", "");
        String userName = Preferences.getString("lastLoggedUser", "");
        String deviceId = DeviceIds.getSerialNumber();
        Date date = new Date();
        long currentMillis = date.getTime();
        // With a null locale formatDate picks the app's locale itself; on failure it returns null,
        // which concatenates as the text "null".
        String dateBugReport = DateUtils.formatDate(Long.valueOf(currentMillis), "dd MMM yyyy HH:mm:ss",
                null, TimeZone.getTimeZone("UTC"));
        result += "category: none<br>";
        result += "related developer: Jane Doe<br>";
        result += "Assignee: jane.doe@mail.example<br>";
        result += "Estimated time: 4<br>";
        result += "Status: IW:estimation required<br>";

        result += "<br><br><b>" + StringResources.getInstance().getString("@string/$emailBugReportErrorSubject") + "</b><br>";
        result += "Report created: " + dateBugReport + "<br><br>";

        result += "<b>" + "Application: " + StorageHandler.getInstance().getContext().getString(R.string.appName) + "</b><br>";
        result += "<b>" + "Application version: 30210831" + "</b><br>";

        result += "<b>" + "Server: release" + "</b><br>";
        result += "<b>" + "Obrolio app: " + appTitle + "</b><br>";
        result += "<b>" + "User: " + userName + "</b><br>";

        result += "<b>" + "Serial: " + deviceId + "</b><br><br>";

        result += "<b>" + "Device information" + "</b><br>";
        result += "Device: " + Build.DEVICE + "<br>";
        result += "Manufacturer: " + Build.MANUFACTURER + "<br>";
        result += "Model: " + Build.MODEL + "<br>";
        result += "Product name: " + Build.PRODUCT + "<br>";
        result += "Android version: " + Build.VERSION.RELEASE + "<br><br>";

        result += "<b> Stack trace: </b><br>";
        result += bugReport;

        return result;
    }

    /**
     * Parses the built HTML into a Spanned, so EXTRA_TEXT carries styled text instead of raw tags.
     */
    private static Spanned toHtml(String bugReport) {
        return Html.fromHtml(buildReportHtml(bugReport));
    }

    /**
     * Order matters: the logcat dump is written first while the process still runs, then
     * ExceptionActivity is launched before System.exit(0) ends the process, so the crashed thread
     * does not continue.
     */
    @Override public void uncaughtException(Thread thread, Throwable ex) {
        cleanOldLogs();

        String exceptionPlainTxt;
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // The alternation tries \r\n before \n, so a Windows line ending becomes one <br />
        // without a stray \r; the plain copy keeps the original newlines.
        String exceptionHtml = writer.toString().replaceAll("(\r\n|\n)", "<br />");
        exceptionPlainTxt = writer.toString();

        printWriter.close();
        // The extras carry the HTML trace, the plain trace and the id of the app open before the
        // crash, or null when there was none.
        Intent i = new Intent(StorageHandler.getInstance().getContext(), ExceptionActivity.class)
                .putExtra("bugReportStackTrace", exceptionHtml)
                .putExtra("bugReportLogCat", exceptionPlainTxt)
                .putExtra("beforeCrashObrolioAppId", ObrolioLauncherApplication.getInstance().getObrolioApp() != null ? ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() : null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Logger.log(Logger.LogGroup.EXCEPTION, TAG, "!EXCEPTION ACTIVITY STARTED!");
        StorageHandler.getInstance().getContext().startActivity(i);
        System.exit(0);
    }

    /**
     * Prunes the bug reports of the root directory to nine, then writes a new bugReport<millis> logcat dump,
     * so up to ten reports can remain. All errors are swallowed so crash handling goes on.
     */
    private void cleanOldLogs() {
        try {
            AppDirectory appDirectory = AppFiles.INSTANCE.getRootDirectory();
            if (appDirectory.exists()) {
                File[] logCount =  appDirectory.listFiles((dir, name) -> name.startsWith("bugReport"));
                // delete the oldest bug reports until at most nine remain
                while (logCount.length > 9) {
                    // Sorting ascending by lastModified puts the oldest report at index 0; the
                    // list is read again after each delete so the count matches the directory.
                    Arrays.sort(logCount, (file1, file2) -> compareByModified(file1, file2));
                    if (logCount[0].canWrite()) {
                        logCount[0].delete();
                    } else {
                        // Stopping at an unwritable oldest file keeps the loop from retrying the
                        // same file forever.
                        break;
                    }
                    logCount = appDirectory.listFiles((dir, name) -> name.startsWith("bugReport"));
                }
            }

            // The name starts with bugReport, so this dump is counted by the filter on the next
            // crash.
            AppDirectory path = AppFiles.INSTANCE.getRootDirectory().getOrCreateDirectory("bugReport" + new Date().getTime());
            String log = SystemLog.dumpLogcat();
            // dumpLogcat may return null, in which case nothing is written; the report file itself is new.
            if (log != null) {
                DatabaseInitializer.instance.writeFile(path, log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders files oldest first: lastModified 1000 against 2000 gives -1. If reading fails, 0
     * treats the pair as equal so sorting goes on.
     */
    private static int compareByModified(File file1, File file2) {
        int result = 0;
        try {
            result = Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
