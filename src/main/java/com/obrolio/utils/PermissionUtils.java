/*
 * Requests Android runtime permissions at the activity that StorageHandler's context holds, and
 * shows dialogs when they are refused. checkPermissions reads permissions.xml and maps each entry
 * through requestCodes and permissionGroups to a request code and its permissions. It stops at the
 * first entry that makes requestPermissions start a system prompt. onRequestPermissionsResult
 * receives the grant results and passes the first refused permission to showManualEnableMessage.
 * That method picks a dialog text by permission and request code, depending on whether Android
 * still offers a rationale, and uses static flags so some manual-enable messages appear once per
 * process.
 */
package com.obrolio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obrolio.R;
import com.obrolio.entities.xml.GnPermission;
import com.obrolio.entities.xml.GnPermissions;
import com.obrolio.files.AppFiles;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.resources.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.simpleframework.xml.core.Persister;

/**
 *
 * Android permisstion utils
 *
 */
@SuppressWarnings("All")
public class PermissionUtils {
    public static final String TAG = "com.obrolio.utils.aa";

    /**
     * Only the config values "Phone" (103) and "Camera" (1023) have a request code.
     * checkPermissions skips any other value. 1023 is the code that showManualEnableMessage pairs
     * with the required QR and barcode camera texts.
     */
    private static final Map<String, Integer> requestCodes = Collections.unmodifiableMap(
            new HashMap<String, Integer>() {{
                put("Phone", 103);
                put("Camera", 1023);
            }
    });

    /**
     * A MultiValuedMap lets one config value stand for several permissions. Here each group holds
     * one, and get() returns all of them in insertion order.
     */
    private static final MultiValuedMap<String, String> permissionGroups = new ArrayListValuedHashMap<String, String>() {{
        put("Phone", Manifest.permission.CALL_PHONE);
        put("Camera", Manifest.permission.CAMERA);
    }};


    /**
     * On API 22 and below, permissions are granted at install time, so this returns true without
     * checking. Otherwise it returns true only when everything is already granted. If not, it asks
     * only for the denied permissions and returns false, and the answer arrives later with the
     * same requestCode.
     */
    public static boolean requestPermissions(int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return true;

        boolean permitted = true;
        final ArrayList<String> deniedPermissions = PermissionUtils.filterDeniedPermissions(permissions);
        if (deniedPermissions.size() > 0) {
            permitted = false;
            // The stored context must be an Activity here, or the cast throws.
            ActivityCompat.requestPermissions(((Activity) StorageHandler.getInstance().getContext())
                    , deniedPermissions.toArray(new String[0])
                    , requestCode);
        }

        return permitted;
    }

    /**
     * Keeps the order of the input. An empty array gives an empty list, which requestPermissions
     * treats as all granted.
     */
    public static ArrayList<String> filterDeniedPermissions(String[] permissions) {
        final ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (isPermissionDenied(StorageHandler.getInstance().getContext(),permission))
                deniedPermissions.add(permission);
        }
        return deniedPermissions;
    }

    /**
     * Anything other than PERMISSION_GRANTED counts as denied.
     */
    public static boolean isPermissionDenied(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }


    /**
     * permissions and grantResults are parallel arrays. An empty permissions array returns false
     * at once. Only the first denied entry gets a message, because the loop breaks there. For
     * example, {CAMERA, CALL_PHONE} with {GRANTED, DENIED} shows the CALL_PHONE text and returns
     * false. requestCode is not checked here; it only selects texts further on.
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( permissions.length == 0 )
            return false;

        boolean allEnabled = true;
        for ( int ii = 0; ii < grantResults.length; ii++ ) {
            if ( grantResults[ii] == PackageManager.PERMISSION_DENIED) {
                allEnabled = false;

                // The message is only shown. Nothing is requested again, so the caller must ask
                // again later to obtain the permission.
                showManualEnableMessage(requestCode, permissions[ii]);
                break;
            }
        }
        return allEnabled;
    }

    //flags so that some manual-enable messages are shown only once
    private static boolean writeStorageNotified = false;
    /**
     * These flags are set only in the manual-enable branch and reset only when the process starts
     * again. The camera flag guards request code 1023 alone.
     */
    private static boolean readPhoneStateNotified = false;
    private static boolean getAccountsNotified = false;
    private static boolean locationNotified = false;
    private static boolean callPhoneNotified = false;
    private static boolean cameraNotified = false;

    private static void showManualEnableMessage(int requestCode, String permission) {
        // firstTime holds shouldShowRequestPermissionRationale. Android returns true after a
        // refusal where asking again still shows a prompt. It returns false once the system would
        // refuse without asking. So the first branch explains why the permission is needed, and
        // the second asks the user to enable it manually.
        boolean firstTime = ActivityCompat.shouldShowRequestPermissionRationale(((Activity) StorageHandler.getInstance().getContext()), permission);
        String permissionRedable;

        if (firstTime) {
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:{
                    permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionWriteExternalStorage");
                    // A lookup that still starts with "@string/" is treated as unresolved, and the
                    // text bundled in the app's resources is used instead. The same fallback
                    // appears in the other cases that have a matching R.string entry.
                    if(permissionRedable.startsWith("@string/")){
                        permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionWriteExternalStorage);
                    }
                    DialogHelper.showErrorDialogWithFlags(permissionRedable, true, true);
                    break;
                }
                case Manifest.permission.READ_PHONE_STATE:{
                    permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionReadPhoneState");
                    if(permissionRedable.startsWith("@string/")){
                        permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionReadPhoneState);
                    }
                    DialogHelper.showErrorDialogWithFlags(permissionRedable, true, true);
                    break;
                }
                case Manifest.permission.GET_ACCOUNTS:{
                    permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionGetAccounts");
                    if(permissionRedable.startsWith("@string/")){
                        permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionGetAccounts);
                    }
                    DialogHelper.showErrorDialogWithFlags(permissionRedable, false, true);
                    break;
                }
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION: {
                    permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionLocation");
                    if(permissionRedable.startsWith("@string/")){
                        permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionLocation);
                    }
                    DialogHelper.showErrorDialogWithFlags(permissionRedable, true, true);
                    break;
                }
                case Manifest.permission.CALL_PHONE:{
                    // CALL_PHONE, CAMERA and RECORD_AUDIO pass the StringResources result straight
                    // to the dialog, with no resource fallback.
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionPhone"), true, true);
                    break;
                }
                case Manifest.permission.CAMERA: {
                    // The camera text depends on which feature asked. Codes 102, 105, 1022 and
                    // 1023 each have their own message, and any other code shows nothing. For
                    // example, "Camera" in permissions.xml requests with 1023, which gives the
                    // QR/barcode "Required" text.
                    switch(requestCode) {
                        case 102:
                        DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionCameraPhoto"), false, true);
                            break;
                        case 105:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionCameraVideo"), false, true);
                            break;
                        case 1022:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionCameraQrBarcode"), false, true);
                            break;
                         case 1023:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionCameraQrBarcodeRequired"), true, true);
                            break;
                    }
                    break;
                }
                case Manifest.permission.RECORD_AUDIO:{
                    // Only codes 104 and 105 produce a microphone message. This switch has no
                    // default, so in this branch permissions not listed show no dialog.
                    switch(requestCode) {
                        case 104:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionMicrophoneAudio"), false, true);
                            break;
                        case 105:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionMicrophoneVideo"), false, true);
                    }
                    break;
                }
            }
        } else {
            //do not remind more than once, though multiple features uses requested permission
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                    // Shown once: later refusals of this permission in the same process stay
                    // silent.
                    if (!writeStorageNotified) {
                        permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableWriteExternalStorage");
                        if(permissionRedable.startsWith("@string/")){
                            permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableWriteExternalStorage);
                        }
                        DialogHelper.showErrorDialogWithFlags(permissionRedable, true, true);
                        writeStorageNotified = true;
                    }
                    break;
                }
                case Manifest.permission.READ_PHONE_STATE:{
                    if (!readPhoneStateNotified) {
                        permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableReadPhoneState");
                        if(permissionRedable.startsWith("@string/")){
                            permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableReadPhoneState);
                        }
                        DialogHelper.showErrorDialogWithFlags(permissionRedable, true, true);
                        readPhoneStateNotified = true;
                    }
                    break;
                }

                case Manifest.permission.GET_ACCOUNTS: {
                    if (!getAccountsNotified) {
                        permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableGetAccounts");
                        if(permissionRedable.startsWith("@string/")){
                            permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableGetAccounts);
                        }
                        DialogHelper.showErrorDialogWithFlags(permissionRedable, true, true);
                        getAccountsNotified = true;
                    }
                    break;
                }

                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION: {
                    if (!locationNotified) {
                        permissionRedable = StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableLocation");
                        if(permissionRedable.startsWith("@string/")){
                            permissionRedable = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableLocation);
                        }
                        DialogHelper.showErrorDialogWithFlags(permissionRedable, true, true);
                        locationNotified = true;
                    }
                    break;
                }

                case Manifest.permission.CALL_PHONE:{
                    if (!callPhoneNotified) {
                        DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnablePhone"), true, true);
                        callPhoneNotified = true;
                    }
                    break;
                }

                case Manifest.permission.CAMERA: {
                    // Codes 102, 105 and 1022 show their message on every refusal. Only 1023 is
                    // limited to once by cameraNotified.
                    switch(requestCode) {
                        case 102:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableCameraPhoto"), false, true);
                            break;
                        case 105:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableCameraVideo"), false, true);
                            break;
                        case 1022:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableCameraQrBarcode"), false, true);
                            break;
                        case 1023:{
                            if (!cameraNotified) {
                                DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableCameraQrBarcodeRequired"), true, true);
                                cameraNotified = true;
                            }
                            break;
                        }
                    }
                    break;
                }

                // Microphone messages have no flag, so they repeat on every refusal with code 104
                // or 105.
                case Manifest.permission.RECORD_AUDIO:{
                    switch(requestCode) {
                        case 104:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableMicrophoneAudio"), false, true);
                            break;
                        case 105:
                            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableMicrophoneVideo"), false, true);
                    }
                    break;
                }

                // Unlike the rationale branch, an unlisted permission still gets a dialog here,
                // showing the raw permission name each time.
                default:
                    DialogHelper.showErrorDialogWithFlags("Manually enable: " + permission,
                            false, true);
                    break;
            }
        }
    }


    // reads the permissions configuration file
    private static GnPermissions readPermissionsXml() {
        // Parses permissions.xml from the root directory that AppFiles reports, using the Simple
        // XML Persister. It returns null when the file is missing or cannot be parsed. A parse
        // error is only printed, so the caller cannot tell it apart from a missing file.
        GnPermissions gnPermissions = null;

        File permissionsFile = AppFiles.INSTANCE.getRootDirectory().resolveChild("permissions.xml");

        try {
            if(permissionsFile.exists()) {
                Persister persister = new Persister();
                gnPermissions = persister.read(GnPermissions.class, permissionsFile);
            }
            else {
                Logger.log(Logger.LogGroup.PARSING, TAG, "Permissions xml file not found: " + permissionsFile.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gnPermissions;
    }


    /**
     * Returns true when there is no configuration or every configured group is already granted.
     * For entries "Camera" then "Phone", with the camera denied, a prompt for CAMERA goes out with
     * code 1023 and the result is false. "Phone" is not looked at until a later call.
     */
    public static boolean checkPermissions() {
        boolean permitted = true;
        final GnPermissions permissionsConf = readPermissionsXml();


        final Collection<String> permissions = new ArrayList<>();

        if (permissionsConf != null) {
            for (final GnPermission permission : permissionsConf.getGnPermissionList()) {
                // Each entry requests only its own group; values without a request code are skipped.
                permissions.clear();
                if (!requestCodes.containsKey(permission.getValue())) continue;
                if( permissionGroups.containsKey(permission.getValue()) ) {
                    permissions.addAll(permissionGroups.get(permission.getValue()));
                }

                if( !permissions.isEmpty() ) {
                    // requestCodes.get cannot return null here, because containsKey was checked
                    // above, so unboxing to int is safe.
                    if(!PermissionUtils.requestPermissions(requestCodes.get(permission.getValue()), permissions.toArray(new String[0]) )){
                        // only one permission request may be pending at a time
                        permitted = false;
                        break;
                    }
                }

            }
        }
        // false means a prompt is pending, not that the user has refused. The final answer comes
        // through onRequestPermissionsResult.
        return permitted;

    }
}
