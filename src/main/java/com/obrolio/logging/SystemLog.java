/*
 * Captures the device log into files. start, once until restart, launches two threads: one runs
 * logcat in long format and appends each entry to system1.log or system2.log in the AppFiles root,
 * switching files when one is gone or full; the other logs memory figures through Logger every ten
 * seconds while MEMORY is enabled. lastActivity is refreshed by start and by every logcat line,
 * and Logger calls restart once isRecent reports a minute without activity. The remaining methods
 * format storage and memory sizes and dump the logcat buffer.
 */
package com.obrolio.logging;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.PermissionUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SystemLog {
    private static final String tag = "com.obrolio.c.d";
    private static Thread logcatThread;
    private static Thread monitorThread;
    /**
     * Kept so stop can destroy the running logcat process, which ends the blocking readLine in the
     * capture thread.
     */
    private static Process logcatProcess;
    private static boolean stopLogcat;
    private static boolean stopMonitor;
    /**
     * 0 until selectLogFile first runs, then 1 or 2, naming the log file in use.
     */
    public static int rotationIndex;
    private static boolean needsNewFile;
    /**
     * Size setting in MB for both files together; getMaxBytes gives each file half of it.
     */
    private static long logFileSize = 200; //in MB
    private static boolean firstStart = true;
    /**
     * Millisecond timestamp of the last start or logcat line; 0 means unset, which isRecent treats
     * as now.
     */
    private static long lastActivity;

    /**
     * Substrings that keep a formatted entry out of the file; matching is case-sensitive.
     */
    private static ArrayList<String> excludedPatterns = new ArrayList<>();

    static {
        excludedPatterns.add("Bitmap.writeToParcel");
        excludedPatterns.add("isSBSettingEnabled");
        excludedPatterns.add("chatty");
        excludedPatterns.add("RxComputationTh");
    }

    public static void start() {
        lastActivity = System.currentTimeMillis();
        // Only the first call, or the first after restart resets firstStart, starts the threads;
        // later calls just refresh lastActivity.
        if (firstStart) {
            firstStart = false;
            startMemoryMonitor();
            startLogcat();
            Logger.log(Logger.LogGroup.OTHER, tag, "System log STARTED!");
        }
    }

    private static void startLogcat() {
        deleteDebugFile();
        logcatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.log(Logger.LogGroup.OTHER, tag, "System log ENABLED!");
                stopLogcat = false;
                String line = "";
                try {
                    Context context = ObrolioLauncherApplication.instance.getApplicationContext();
                    // The log files lie in the app-specific folder (AppFiles root), which needs no
                    // storage permission.
                    AppDirectory file = selectLogFile();
                    Process process = null;
                    ArrayList<String> cmdLine = new ArrayList<>();
                    cmdLine.add("logcat");
                    cmdLine.add("-v");
                    cmdLine.add("long");
                    process = Runtime.getRuntime().exec(cmdLine.toArray(new String[0]));
                    logcatProcess = process;
                    BufferedReader bufferedReader = null;
                    OutputStreamWriter osw = null;
                    try {
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    FileOutputStream fOut = new FileOutputStream(file, true);
                    osw = new OutputStreamWriter(fOut);
                    // "[ ... ]" header lines of the long format are prepended to the next message line
                    String header = "";
                    // stopLogcat is checked only after readLine returns, so the loop ends on the
                    // next line or when the process output closes.
                    while ((line = bufferedReader.readLine()) != null && !stopLogcat) {
                        // Each line keeps the capture counted as recent, so Logger restarts it
                        // only after a full minute with no logcat output.
                        lastActivity = System.currentTimeMillis();
                        // If the file was deleted or is full, the writer is closed and a file
                        // chosen by selectLogFile is opened for appending; an app info block is
                        // logged, which reaches the new file once it comes back through logcat.
                        if (!file.exists()) {
                            osw.close();
                            file = selectLogFile();
                            fOut = new FileOutputStream(file, true);
                            osw = new OutputStreamWriter(fOut);
                            Logger.log(Logger.LogGroup.INFO, tag, AppInfo.buildInfo());
                        } else if (!hasSpace(file)) {
                            osw.close();
                            file = selectLogFile();
                            fOut = new FileOutputStream(file, true);
                            osw = new OutputStreamWriter(fOut);
                            Logger.log(Logger.LogGroup.INFO, tag, AppInfo.buildInfo());
                        } else if (needsNewFile) {
                            needsNewFile = false;
                        }
                        // The long format puts a "[ ... ]" header on its own line before each
                        // message and a blank line after; blank lines are skipped and the header
                        // is joined to the next line, so "[ H ]" then "msg" is written as "[ H ]
                        // msg".
                        if (!line.equals("")) {
                            if (line.startsWith("[") && line.endsWith("]")) {
                                header = line.replace("\n"," ");
                                continue;
                            }
                            String dateDiffLine = header + " " + line.replace("\n","") + "\n";
                            // An excluded entry is not written, but the flush and header reset
                            // still run, so its header is not carried to the next entry.
                            if(isNotExcluded(dateDiffLine))
                                osw.write(dateDiffLine);
                            osw.flush();
                            header = "";
                        }
                    }
                    } finally {
                        // Runs on any exit from the loop, whether by stop, end of output or an I/O
                        // error.
                        IOUtils.closeQuietly(osw);
                        IOUtils.closeQuietly(bufferedReader);
                        process.destroy();
                    }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Logged after capture ends for any reason, including an exception while starting
				// logcat or opening the file.
				try {
					Logger.log(Logger.LogGroup.OTHER, tag, "System log DISABLED!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		logcatThread.start();
	}

    public static void stop() {
        stopLogcat = true;
        stopMonitor = true;
        // Ending the logcat process and waking the monitor lets the old threads finish even
        // when a restart starts new ones, which reset the shared flags.
        if (logcatProcess != null) logcatProcess.destroy();
        if (monitorThread != null) monitorThread.interrupt();
    }

    private static boolean hasSpace(AppDirectory file) {
        if (!file.exists())
            return true;
        // A missing file counts as having room. An existing one is full when it reaches
        // getMaxBytes or when the volume has no more than 10 MB left free.
        if (file.getFreeSpace() <= 10L * 1024L * 1024L)
            return false;
        return !(file.length() >= getMaxBytes());
    }

    private static void startMemoryMonitor() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stopMonitor = false;
                    while (!stopMonitor) {
                        // With MEMORY disabled the thread sleeps 5 s and then ends; enabling
                        // MEMORY later has an effect only once a restart starts a new monitor.
                        if (!Logger.isLoggable(Logger.LogGroup.MEMORY)) {
                            Thread.sleep(5000);
                            return;
                        }
                        // Debug.MemoryInfo totals are in KB, so dividing by 1024.0 gives MB; the
                        // native heap and Runtime figures are bytes, divided by 1048576.
                        Debug.MemoryInfo menMemInfo = new Debug.MemoryInfo();
                        Debug.getMemoryInfo(menMemInfo);
                        String memInfo = String.format(
                                "Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
                                menMemInfo.getTotalPss() / 1024.0,
                                menMemInfo.getTotalPrivateDirty() / 1024.0,
                                menMemInfo.getTotalSharedDirty() / 1024.0);
                        double heapUsage = new Double(android.os.Debug.getNativeHeapAllocatedSize()) / ((double) (1048576));
                        double heapSize = new Double(android.os.Debug.getNativeHeapSize()) / ((double) (1048576));
                        double heapFreeSize = new Double(android.os.Debug.getNativeHeapFreeSize()) / ((double) (1048576));
                        DecimalFormat formatter = new DecimalFormat();
                        formatter.setMaximumFractionDigits(2);
                        formatter.setMinimumFractionDigits(2);
                        Logger.log(Logger.LogGroup.MEMORY, tag,
                                "-HEAP-" + "\n" +
                                        "debug.heap native: allocated " + formatter.format(heapUsage) + "MB of " + formatter.format(heapSize) + "MB (" + formatter.format(heapFreeSize) + "MB free)\n" +
                                        "debug.memory: allocated: " + formatter.format(new java.lang.Double(Runtime.getRuntime().totalMemory() / 1048576.0)) + "MB of " + formatter.format(new java.lang.Double(Runtime.getRuntime().maxMemory() / 1048576.0)) + "MB (" + formatter.format(new java.lang.Double(Runtime.getRuntime().freeMemory() / 1048576.0)) + "MB free)\n" +
                                        "Memory info: " + memInfo);
                        // An interrupt from stop during this sleep throws, which ends the thread
                        // through the catch.
                        Thread.sleep(10000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        if (!monitorThread.isAlive()) {
            monitorThread.start();
        }
    }

    public static boolean isStorageMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getFreeDataSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Block size and count are widened to long before multiplying: 4096-byte blocks times
        // 1,000,000 blocks is 4,096,000,000, beyond int range.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return formatSize(bytesAvailable);
    }

    public static String getTotalDataSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        return formatSize(bytesTotal);
    }

    /**
     * Returns "N/A" unless external storage is mounted, as getTotalExternalSpace does.
     */
    public static String getFreeExternalSpace() {
        if (isStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            return formatSize(bytesAvailable);
        }
        return "N/A";
    }

    public static String getTotalExternalSpace() {
        if (isStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
            return formatSize(bytesTotal);
        }
        return "N/A";
    }

    /**
     * Divides by 1024 at most twice, dropping fractions: 5,368,709,120 bytes becomes 5,242,880 KB,
     * then 5120 MB, printed "5,120MB". Values under 1024 get no suffix, so 512 prints "512".
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserting from right to left keeps earlier offsets valid: for "1234567" commas go in at
        // 4, then 1, giving "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    public static String getMemoryInfo() {
        Context context = StorageHandler.getInstance().getContext();
        StorageHandler.getInstance().getContext();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        return formatSize(outInfo.availMem) + "/" + formatSize(outInfo.totalMem);
    }

    public static String dumpLogcat() {
        try {

            // -d makes logcat dump the current buffer and exit, so the read loop ends; lines are
            // joined by "\n\r  \r\n", and null is returned on an IOException.
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {

            StringBuilder log = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n\r  \r\n");
            }
            return log.toString();
            } finally {
                IOUtils.closeQuietly(bufferedReader);
                process.destroy();
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return null;
    }


    private static AppDirectory selectLogFile() {

        // On the first call only, picks the file to continue: system1 if it has room, else
        // system2. If system2 also exists and is full, the less recently modified file is deleted
        // and reused; with both full and system1 older, rotationIndex becomes 1 and system1 is
        // deleted.
        if (rotationIndex == 0){
            rotationIndex = 1;
            AppDirectory f = AppFiles.INSTANCE.getRootDirectory().resolveChild("system" + rotationIndex + ".log");
            if (f != null && !hasSpace(f)) {
                rotationIndex = 2;
                f = AppFiles.INSTANCE.getRootDirectory().resolveChild("system" + rotationIndex + ".log");

                if (f.exists() && !hasSpace(f)) {
                    AppDirectory file1 = AppFiles.INSTANCE.getRootDirectory().resolveChild("system1.log");
                    AppDirectory file2 = AppFiles.INSTANCE.getRootDirectory().resolveChild("system2.log");
                    if (file1 != null && file2 != null && file1.lastModified() < file2.lastModified())
                        rotationIndex = 1;
                    else
                        rotationIndex = 2;
                    AppDirectory fileTd = AppFiles.INSTANCE.getRootDirectory().resolveChild("system" + rotationIndex + ".log");
                    if (fileTd != null)
                        fileTd.delete();
                }
            }
        }
        AppDirectory f = AppFiles.INSTANCE.getRootDirectory().getOrCreateDirectory("system" + rotationIndex + ".log");
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the chosen file is full, the other index is taken and its file deleted, so writing
        // resumes in an empty file while the full one remains as older history.
        if (!hasSpace(f)) {
            if (rotationIndex == 1)
                rotationIndex = 2;
            else
                rotationIndex = 1;
            f = AppFiles.INSTANCE.getRootDirectory().resolveChild("system" + rotationIndex + ".log");
            if (f.exists())
                f.delete();
        }
        return f;
    }

    public static long getMaxSize() {
        return logFileSize;
    }

    /**
     * Bytes allowed per file: half of logFileSize MB, counting 1 MB as 1000 × 1024 bytes; the
     * default 200 gives 102,400,000 bytes.
     */
    private static long getMaxBytes() {
        return (logFileSize * 1000L * 1024L / 2);
    }

    /**
     * Stored under "logFileSize"; hasSpace reads the new limit on its next check, so a smaller
     * value can make the current file count as full at once.
     */
    public static void setMaxSize(Context context, long size) {
        logFileSize = size;
        SharedPreferences.Editor preference = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preference.putLong("logFileSize", size);
        preference.commit();
    }

    /**
     * Reads the stored limit, falling back to 200 MB, the field's initial value.
     */
    public static void loadMaxSize(Context context) {
        logFileSize = PreferenceManager.getDefaultSharedPreferences(context).getLong("logFileSize", 200);
    }

    private static void deleteDebugFile(){
        File f = AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveFolder("$debug/");
        // The debug folder is removed with its contents.
        if(f.exists())
            FileUtils.deleteQuietly(f);
    }

    /**
     * A zero timestamp is first set to now, so the first check is always recent; after that,
     * recent means activity in the last 60,000 ms.
     */
    public static boolean isRecent() {
        if (lastActivity == 0)
            lastActivity = System.currentTimeMillis();

        return lastActivity > (System.currentTimeMillis() - (60 * 1000));
    }

    public static void restart() {
        SystemLog.stop();
        // firstStart must be reset here; otherwise start only refreshes lastActivity and starts
        // no threads.
        SystemLog.firstStart = true;
        SystemLog.start();
    }

    /**
     * Returns false as soon as any pattern occurs in the line; an empty pattern list lets every
     * line through.
     */
    private static boolean isNotExcluded(String line) {
        for (String pattern : excludedPatterns) {
            if (line.contains(pattern))
                return false;
        }
        return true;
    }
}
