/*
 * Installs an app's configuration set, a zip archive, into that app's directory. The archive comes
 * from the system database through prepareLocalZip or from the launcher's assets through
 * copyAssetToLocal. Both write it into the config sets directory. deployZipFile then compares the
 * app_version in its settings/common.xml with the installed one. deployLocalZip unzips a newer
 * archive, moves the old deployment aside, keeps values from variables.xml, and deletes old files
 * and the archive on background threads. If the app is in use, deployment is skipped and an update
 * dialog is shown after asking the server for the user's apps.
 */
package com.obrolio.storage;

import android.os.Build;

import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.Logger;
import com.obrolio.services.AgUserService;
import com.obrolio.services.DeviceIds;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.LoginDataUtils;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.XmlUtils;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ZipConfigDeployer {

    private static final String TAG = "com.obrolio.storage.a";

    /**
     * When the archive cannot be fetched or written, prepareLocalZip returns null and nothing
     * happens.
     */
    public static void deployConfigurationSet(String obrolioAppId, boolean isAppBeingUsed) {
        Object[] preparedLocalZip = prepareLocalZip(obrolioAppId);
        if (preparedLocalZip != null && preparedLocalZip.length > 0) {
            // Index 0 is the written zip. Index 1 is its file name without .zip, which is used as
            // the app id for the version check.
            deployZipFile((File) preparedLocalZip[0], (String) preparedLocalZip[1],isAppBeingUsed);
        }
    }

    public static void deployFromAssets(String obrolioAppId) {
        // A null result from the copy reaches deployZipFile, which logs it and returns.
        File localZip = copyAssetToLocal(obrolioAppId);
        deployZipFile(localZip, obrolioAppId, false);
    }

    public static void deployZipFile(File zip, String obrolioAppId, boolean isAppBeingUsed) {
        if (zip == null) {
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Local zip not found.");
            return;
        }
        // Deploys only when the archive is newer or the app is not installed yet; otherwise the
        // zip stays on disk.
        if (isUpdateAvailable(zip, obrolioAppId)) {

            deployLocalZip(zip,isAppBeingUsed);
        }
    }

    /**
     * Removes both the archive named appId.zip and the deployed app directory. A copy with the
     * FromAssets_ prefix is left alone, and an IOException while deleting the directory is only
     * printed.
     */
    public static void deleteConfigurationSet(String appId) {

        File localZip = AppFiles.INSTANCE.getConfigSetsDirectory().resolveChild(appId + ".zip");
        File appDirectory = AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(appId));
        try {
            if (localZip.exists()) {
                FileUtils.deleteQuietly(localZip);
            }
            if (appDirectory.exists()) {
                FileUtils.deleteDirectory(appDirectory);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //returns file and app name
    private static Object[] prepareLocalZip(String appId) {
        // The archive is read through the query service of the system app.
        NamedInputStream namedInputStream = StorageHandler.getInstance().createQueryService("system").getConfigurationSetArchiveById(appId);
        if (namedInputStream == null) {
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Cannot find obrolio app in db with id: " + appId);
            return null;
        }
        // The file is named after the stream's name, not after appId.
        File localZipFile = AppFiles.INSTANCE.getConfigSetsDirectory().createFile(namedInputStream.getName());
        // A failed write can leave a partial file. Deleting it makes the exists check below fail,
        // so null is returned.
        if (writeStreamToFile(localZipFile.getAbsolutePath(), namedInputStream) == null) {
            FileUtils.deleteQuietly(localZipFile);
        }
        if (localZipFile.exists()) {
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Configuration set local created for: " + namedInputStream.getName());
            // For example, a stream named demo.zip gives the written file and the name demo.
            return new Object[]{localZipFile, namedInputStream.getName().replace(".zip", "")};
        } else {
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Configuration set local failed to create at config sets folder: " + namedInputStream.getName());

            return null;
        }
    }

    private static File copyAssetToLocal(String appId) {
        try {
            // A missing asset makes open throw an IOException, so null is returned through the
            // catch.
            InputStream input = ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets().open(appId + ".zip");
            if (input == null) {
                return null;
            }
            // deployLocalZip strips the FromAssets_ prefix again when it derives the app id.
            File localZipFile = AppFiles.INSTANCE.getConfigSetsDirectory().createFile("FromAssets_" + appId + ".zip");
            return writeStreamToFile(localZipFile.getAbsolutePath(), input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when common.xml is absent, which means not installed. Returns 0 when
     * app_version is not numeric, so any positive zip version counts as newer.
     */
    private static Double getInstalledAppVersion(String obrolioAppId) {
        long from = System.currentTimeMillis();
        File commonXml = AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp(obrolioAppId)).resolveChild("common.xml");
        if (!commonXml.exists()) {
            Logger.log(Logger.LogGroup.DATABASE, TAG, "App is not installed: " + obrolioAppId);
            return null;
        }
        String version = XmlUtils.getStringResource(commonXml, "app_version");
        if (NumberUtils.isNumeric(version)) {
            Logger.log(Logger.LogGroup.SPEED, TAG, "Getting installed app version: " + (System.currentTimeMillis() - from) / 1000d);
            return Double.parseDouble(version);
        } else {
            return 0d;
        }
    }

    /**
     * Returns 0 when the archive has no settings/common.xml, its app_version is not numeric, or
     * the zip cannot be read. A 0 never exceeds an installed version of 0 or more, so such an
     * archive does not replace an installed app.
     */
    private static Double getLocalZipVersion(File zipFile) {
        long from = System.currentTimeMillis();
        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry commonXmlZipped = zip.getEntry("settings/common.xml");
            if (commonXmlZipped != null) {
                String zippedAppVersion = XmlUtils.getStringResource(zip.getInputStream(commonXmlZipped), "app_version");
                if (NumberUtils.isNumeric(zippedAppVersion)) {
                    Logger.log(Logger.LogGroup.SPEED, TAG, "Get local zip app version: " + (System.currentTimeMillis() - from) / 1000d);

                    return Double.parseDouble(zippedAppVersion);
                } else {
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "Local zip version is not number: " + zippedAppVersion);
                }
            }
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Local zip was not found: " + zipFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0d;
    }

    /**
     * Example: installed 1.2 with zip 1.3 gives true. Installed 1.3 with zip 1.3 gives false. No
     * installed common.xml gives true without opening the zip.
     */
    public static boolean isUpdateAvailable(File localZip, String obrolioAppId) {
        Double currentAppVersion = getInstalledAppVersion(obrolioAppId);
        if (currentAppVersion == null)
            return true;
        Double localZipVersion = getLocalZipVersion(localZip);
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Checking app update : " + obrolioAppId + ",  local app zip version: " + localZipVersion + " vs installed app version: " + currentAppVersion);
        return localZipVersion > currentAppVersion;
    }

    public static void deployLocalZip(File localZip,boolean isAppBeingUsed) {
        long from = System.currentTimeMillis();
        AppDirectory backup = null;
        // The app id comes from the file name, so FromAssets_demo.zip and demo.zip both give demo.
        String obrolioAppId = localZip.getName().replace("FromAssets_", "").replace(".zip", "");
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Starting deployment:" + obrolioAppId);
        // An app in use is never replaced. The archive stays for a later deployment, and the user
        // gets an update dialog instead.
        if (isAppBeingUsed) {
            syncAppsForUser(obrolioAppId);
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Skipping deployment of config set: " + obrolioAppId+" , app is currently used.");
            return;
        }

        AppDirectory oldAppDir = AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(obrolioAppId));
        // where the old deployment is moved aside; it is deleted in the background once the new
        // one is unzipped, and put back when unzipping fails
        File forDelete = AppFiles.INSTANCE.getRootDirectory().resolveFolder("forDelete_" + obrolioAppId);
        Thread deleteOldDeployment = null;

        if (oldAppDir.exists()) {
            // The backup must be taken before the old directory is moved, while variables.xml is
            // still at its usual path.
            backup = backupVariables(obrolioAppId);
            // backupVariables returns a path even when the copy failed and the file was removed,
            // and this check catches that case. A null backup means there was no variables.xml, so
            // deployment goes on.
            if (backup != null && !backup.exists()) {
                Logger.log(Logger.LogGroup.DATABASE, TAG, "Skipping deployment of config set: " + obrolioAppId + " , variables could not be saved.");
                return;
            }
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Deleting existing deployed config set:" + obrolioAppId);
            // After the rename the app directory path is free for unzipping. A leftover of an
            // earlier deployment is removed first, or the rename would fail.
            FileUtils.deleteQuietly(forDelete);
            oldAppDir.renameTo(forDelete);
            // The thread is only created here and started after a successful unzip, because
            // forDelete is still needed to put the old deployment back.
            deleteOldDeployment = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long from = System.currentTimeMillis();
                        FileUtils.deleteDirectory(forDelete);
                        Logger.log(Logger.LogGroup.DATABASE, TAG, "Deleting existing deployed configuration set complete: " + obrolioAppId);
                        Logger.log(Logger.LogGroup.SPEED, TAG, "Deleting existing deployed configuration set complete: " + (System.currentTimeMillis() - from) / 1000d);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Deploying config set: " + obrolioAppId);

        // Unzips into the same path the old directory was just moved away from.
        if (!unzipTo(localZip, AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(obrolioAppId)))) {
            // the archive stays, and so does the installed deployment
            FileUtils.deleteQuietly(oldAppDir);
            if (deleteOldDeployment != null) {
                forDelete.renameTo(oldAppDir);
            }
            return;
        }
        if (deleteOldDeployment != null) {
            deleteOldDeployment.start();
        }
        // Must run after unzipping so the new variables.xml exists to receive the saved values.
        restoreVariables(obrolioAppId, backup);
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Configuration set deployed:" + obrolioAppId + " ver.: " + getLocalZipVersion(localZip));
        Logger.log(Logger.LogGroup.SPEED, TAG, "Configuration set deployed: " + (System.currentTimeMillis() - from) / 1000d);

        // Only a successful deployment reaches this point, so only then is the archive deleted;
        // earlier returns keep it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long from = System.currentTimeMillis();
                localZip.delete();
                Logger.log(Logger.LogGroup.DATABASE, TAG, "Deleting local zip config set complete: " + obrolioAppId);
                Logger.log(Logger.LogGroup.SPEED, TAG, "Deleting local zip config set complete: " + (System.currentTimeMillis() - from) / 1000d);

            }
        }).start();
    }

    // copies the deployed variables.xml to a temporary file so its values survive a redeployment
    private static AppDirectory backupVariables(String appId) {
        // Returns null when there is no variables.xml. Otherwise returns the temp path, which no
        // longer exists if copying failed.
        File varFile = AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp(appId)).resolveChild("variables.xml");
        if (varFile.exists()) {
            AppDirectory tmpVars = AppFiles.INSTANCE.getTempDirectory().resolveChild("tmpVariables_" + appId + ".xml");
            try {
                FileUtils.copyFile(varFile, tmpVars);
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.deleteQuietly(tmpVars);
            }
            return tmpVars;
        }
        return null;
    }

    private static void restoreVariables(String appId, File tmpVars) {
        if (tmpVars == null) {
            return;
        }
        // Saved values are merged into the newly deployed variables.xml by
        // XmlUtils.keepVariableValues, and then the temp copy is deleted.
        File deployedVariables = AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp(appId)).resolveChild("variables.xml");
        XmlUtils.keepVariableValues(tmpVars, deployedVariables);
        tmpVars.delete();
    }

    public static Boolean hasLocalZip(String appId) {
        // Checks only for appId.zip, not for an asset copy with the FromAssets_ prefix.
        return AppFiles.INSTANCE.getConfigSetsDirectory().resolveChild(appId + ".zip").exists();
    }

    public static void syncAppsForUser(String obrolioAppId) {
        // The context must be a LayoutActivity with an SSO user, whose ticket goes with the
        // request.
        String userTicket = ((LayoutActivity) StorageHandler.getInstance().getContext()).getSsoUser().getTicket();
        String uri = ServerEndpoints.getServerConfigForPath("api/ag/user?launcherVersion=" + DeviceInfo.appVersionCode()
                + "&deviceSerialNumber=" + DeviceIds.getSerialNumber()
                + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();
        // The request runs on the io scheduler, and the result is handled on the main thread,
        // where the dialog is shown.
        Single
                .fromCallable((Callable<AgUserAndroid>) () -> requestAgUser(uri, userTicket))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<AgUserAndroid>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onSuccess(AgUserAndroid agUserAndroid) {
                        // true passes the server's app version to the dialog as the offered
                        // version.
                        showAppUpdate(agUserAndroid, true);
                    }
                    @Override
                    public void onError(Throwable e) {
                        // fall back to the user object already held by the activity
                        AgUserAndroid agUser = ((LayoutActivity) StorageHandler.getInstance().getContext()).getAgUser();
                        // With false, the dialog gets an empty string as the offered version.
                        showAppUpdate(agUser, false);
                    }
                    private void showAppUpdate(AgUserAndroid agUserAndroid, boolean showVersion) {
                        // No dialog appears when the user data has no app with this id. A null
                        // installed version is shown as an empty string.
                        AgAppAndroid agAppAndroid = LoginDataUtils.findApp(agUserAndroid, obrolioAppId);
                        if (agAppAndroid == null) {
                            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Cannot find obrolio app in obrolio user object: " + obrolioAppId);
                            return;
                        }
                        Double installedVersion = getInstalledAppVersion(obrolioAppId);
                        DialogHelper.showUpdateDialog(obrolioAppId, installedVersion == null ? "" : installedVersion.toString(), showVersion ? agAppAndroid.getVersion() : "");
                    }
                });
    }

    private static AgUserAndroid requestAgUser(String uri, String userTicket) {
        return AgUserService.requestAgUser(uri, userTicket);
    }

    /**
     * Returns the written file, or null on any IOException. The input stream is closed in every
     * case by the try-with-resources.
     */
    private static File writeStreamToFile(String filePath, InputStream input) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // Missing parent directories are created before the output stream opens.
                file.getParentFile().mkdirs();
            }
            try (input; FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int size = 0;
                // read returns -1 at the end of the stream, and each chunk of up to 1024 bytes is
                // written as it is read.
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Returns false when the archive could not be unzipped whole; the error dialog is shown then.
     */
    public static boolean unzipTo(File zipfile, File targetdir) {
        // Entries are written in archive order. If one fails, the files written so far stay in
        // targetdir, and the caller deletes that directory.
        try (ZipFile zip = new ZipFile(zipfile)) {
            Enumeration zipFileEntries = zip.entries();
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                File file = new File(targetdir, entry.getName());
                // entries must not resolve outside the target directory
                String targetPath = targetdir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Example: with target /a/app, entry ../x resolves to /a/x and fails both tests.
                // The SecurityException ends unzipping through the catch and returns false.
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                    throw new SecurityException();
                }
                if (!entry.isDirectory()) {
                    // Parent folders are created because an archive may list a file before its
                    // directory entry, or with no directory entry at all.
                    file.getParentFile().mkdirs();
                    try (InputStream entryInputStream = zip.getInputStream(entry)) {
                        copyStreamToFile(entryInputStream, file);
                    }
                } else {
                    file.mkdirs();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxConfigurationSetHandlerError") + ex.getMessage());
            return false;
        }
        return true;
    }

    private static void copyStreamToFile(InputStream in, File outfile) throws IOException {
        // Overwrites outfile if it exists. The caller owns the input stream and closes it.
        try (OutputStream out = new FileOutputStream(outfile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        }
    }
}
