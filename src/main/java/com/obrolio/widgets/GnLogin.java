/*
 * Login widget that builds its form from the bundled layout or from a custom widget_en_login.xml
 * in the app files, and drives a login from typed credentials or a scanned NFC tag.
 * loginProcessStart chooses an offline login against the local user table or an online chain: host
 * check, SSO login task, AG login task and follow-up user fetch, whose results return through the
 * listener callbacks, mainly processFinish. A successful login ends in afterIwLoginSuccess, which
 * either resumes a returning user or runs a first-launch setup whose progress arrives as broadcast
 * intents. Both paths then wait on the shared restore flag before resolving the navigation action
 * stored in this widget's tag. State is shared through static fields (active server URL, logged-in
 * user, login status) and the hosting LayoutActivity, which must be the widget's context.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.SignUpActivity;
import com.obrolio.android.nfcservice.NfcData;
import com.obrolio.android.nfcservice.types.NfcAlertType;
import com.obrolio.android.service.events.ServiceEvent;
import com.obrolio.android.service.events.ServiceEventListener;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.entities.TrialUser;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.launchersupport.LauncherVersionCheck;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.services.EulaConfirmation;
import com.obrolio.services.EulaService;
import com.obrolio.services.NfcActions;
import com.obrolio.services.NfcService;
import com.obrolio.services.ReplicationService;
import com.obrolio.services.DeviceIds;
import com.obrolio.services.SsoUserMapper;
import com.obrolio.services.callbacks.FollowUpListener;
import com.obrolio.services.callbacks.HostCheckListener;
import com.obrolio.services.callbacks.ReplicationDetailsListener;
import com.obrolio.services.http.AgLoginTask;
import com.obrolio.services.http.HostCheckTask;
import com.obrolio.services.http.ResetPasswordTask;
import com.obrolio.services.http.SsoFollowUpTask;
import com.obrolio.services.http.SsoLoginTask;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.Replicator;
import com.obrolio.storage.converters.ReplicatorManager;
import com.obrolio.storage.database.ApkMigrationChecker;
import com.obrolio.storage.database.Flags;
import com.obrolio.storage.database.UserEntity;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.storage.delegates.ReplicationManager;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.CommandExecutor;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.ErrorCodes;
import com.obrolio.utils.NetworkUtils;
import com.obrolio.utils.PermissionUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.RoleUtils;
import com.obrolio.utils.StartupUtils;
import com.obrolio.utils.StringEncoder;
import com.obrolio.utils.ViewUtils;
import com.obrolio.validation.impl.RequiredValidator;
import com.obrolio.validation.impl.TextValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One instance receives broadcast intents, host check results, SSO and AG task results,
 * replication details and activity lifecycle calls, so its fields carry the login state from one
 * callback to the next.
 */
public class GnLogin<T> extends LinearLayout implements BroadcastedIntentEventListener, HostCheckListener, FollowUpListener, ReplicationDetailsListener, ReplicationService.ResultCallback, GnWidgetLifeCycle, LayoutActivity.LifecycleListener {
    /**
     * Tag key under which the layout stores the target of the navigation action fired after a
     * successful login; read with ArrayUtils.getTagValue on this widget's tag.
     */
    public static String ACTION_TO_LAYOUT_LOGIN = "gn:act_toLayoutLogin";
    public final static String INTENT_EXTRA_FROM_LOGIN = "comingFromLoginScreen";
    public static final String AG_API_SERVER_PING = "api/ping";
    public static final String AG_API_SERVER_USER = "api/ag/user";
    public static final int AG_SERVER_API_PORT = 443;
    public static final int AG_SERVER_COUCH_PORT = 6984;
    static String TAG = "com.obrolio.widgets.GnLogin";
    /**
     * Full user endpoint URL, built in createView with launcher version, serial number and API
     * level as query parameters; static, so all instances share the value built last, and it is
     * passed to AgLoginTask and SsoFollowUpTask.
     */
    public static String ACTIVE_SERVER;
    /**
     * Static user of the last successful login; cleared whenever a widget is created and read by
     * checkIfResetDatabase to build the replication preference key.
     */
    public static AgUserAndroid loggedInUser;
    /**
     * Set only on the first-launch path of afterIwLoginSuccess; while true, the broadcast handler
     * reacts to first-run, housekeeping and reindexing intents, and the returning-user path
     * returns early.
     */
    boolean isFirstLaunch = false;
    ActionResolver globalEvent;
    GnEditText etUserName;
    GnEditText etPassword;
    CheckBox chkShowPwd;
    Button bLogin;
    TextView tvCreateUser;
    ProgressDialog pDialog;
    int classID;
    //NFC login
    public final static int NFCLOGIN = -1;
    /**
     * Tag id of the last NFC scan; an empty string means a username and password login, and each
     * check of it selects between the NFC and USERPASS variants of lookups and tasks.
     */
    String nfcReading = "";
    private NfcService nfcService;
    /**
     * View id of the real username field, which in a custom layout differs from the id written in
     * the layout XML.
     */
    private int internalWidgetId;
    /**
     * Guard for follow-up checks: callers that honour it set it false before
     * checkfollowUpUserData, and onUserReceived sets it back to true.
     */
    private boolean isFollowUpCheckComplete = true;
    /**
     * Limits the no-matching-role retry in afterIwLoginSuccess to one online login per attempt;
     * loginProcessStart resets it.
     */
    boolean onlineRoleChecked = false;
    /**
     * Static login flag: set false at the start of each login and true once an offline or AG login
     * succeeds; afterIwLoginSuccess does nothing while it is false.
     */
    private static boolean loginStatus;
    /**
     * Opens the reindexing dialog after a delay that further start broadcasts push back; see
     * RefreshReindexingDialog.
     */
    GnLogin<T>.RefreshReindexingDialog refreshReindexingDialog = new RefreshReindexingDialog();
    /**
     * Last totalDocuments value other than -1 seen in a reindexing progress broadcast, used to
     * fill the bar when a broadcast reports -1.
     */
    int dbReindexingMax = 0;
    ProgressDialog dbHouseKeepingDialog = null;
    ProgressDialog dbResetDialog = null;
    ProgressDialog dbReindexingDialog = null;
    ProgressDialog restoreProgressDialog = null;
    /**
     * Spinner overlay added by displayProgressScreen and removed by stopProgressScreen; the login
     * form, child 0, is hidden meanwhile.
     */
    LinearLayout llProgressHolder = null;
    AnimationDrawable animation = null;
    Context context;
    /**
     * Screen orientation handed to every login task; stays 0 with the attribute-set constructor.
     */
    int orientation;
    /**
     * Last push-disabled error dialog, kept so dismissPushDisabledDialog can close it.
     */
    AlertDialog pushDisabledDialog;

    /**
     * Both constructors keep the context, which must be a LayoutActivity because later casts
     * assume it, and then build the view.
     */
    public GnLogin(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    public GnLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    /**
     * Builds the form and wires its behaviour. The static user is cleared and listeners are
     * registered first, ACTIVE_SERVER is built before any task can use it, and the field
     * references must exist, from the bundled layout or from checkCustomLayout, before watchers
     * and click listeners are attached. A custom layout therefore has to provide views with the
     * ids etUserName, etPassword, bLogin, chkShowPw and tvCreateUser, because they are used here
     * without null checks. Last, the widget registers itself with the activity.
     */
    private void createView() {
        loggedInUser = null;
        ReplicationService.registerListener(this);
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

        // Example: launcher version code 120 on API level 30 gives the path
        // api/ag/user?launcherVersion=120&deviceSerialNumber=<serial>&androidApiVersion=30,
        // resolved against the configured server.
        ACTIVE_SERVER = ServerEndpoints.getServerConfigForPath(AG_API_SERVER_USER +
                "?launcherVersion=" + DeviceInfo.appVersionCode() +
                "&deviceSerialNumber=" + DeviceIds.getSerialNumber() +
                "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();

        // A non-null view means a custom layout was parsed and its fields were assigned by
        // checkCustomLayout; otherwise the bundled layout is inflated into this widget.
        View view = checkCustomLayout();
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_en_login, this, true);

            etUserName = findViewById(R.id.etUserName);
            etPassword = findViewById(R.id.etPassword);
            bLogin = findViewById(R.id.bLogin);
            chkShowPwd = findViewById(R.id.chkShowPw);
            tvCreateUser = findViewById(R.id.tvCreateUser);
            internalWidgetId = etUserName.getId();//keep track of the ACTUAL login widget (not the virtual one defined in layout)
        } else this.addView(view);

        // Registers the NFC login service, so a scanned tag starts a login through NfcScanListener
        // without the button.
        setupNfcLoginService();

        etUserName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes every space; setting the stripped text fires this watcher again, but the
                // second pass finds nothing to change, so the loop stops there. Example: typing "a
                // b" yields "ab" with the cursor moved to the end.
                String eString = s.toString().replaceAll(" ", "");
                if (!s.toString().equals(eString)) {
                    etUserName.getEditText().setText(eString);
                    etUserName.getEditText().setSelection(eString.length());
                }
            }
        });

        etPassword.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same space stripping as for the username, so passwords typed, pasted or
                // prefilled here carry no spaces.
                String eString = s.toString().replaceAll(" ", "");
                if (!s.toString().equals(eString)) {
                    etPassword.getEditText().setText(eString);
                    etPassword.getEditText().setSelection(eString.length());
                }
            }
        });

        // With auto-login on, the stored credentials and the decoded NFC id are prefilled so the
        // startAutoLogin call from setupWidget can submit them without input.
        if (Preferences.getBoolean("PREF_KEY_AUTO_LOGIN", false)) {
            etUserName.getEditText().setText(Preferences.getString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", ""));
            etPassword.getEditText().setText(Preferences.getString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", ""));
            nfcReading = StringEncoder.decode(Preferences.getString("PREF_KEY_LOGIN_NFC", ""));
        }

        // Click handling is attached only at run time, not in the layout editor preview; below the
        // minimum launcher version a click does nothing.
        if (!isInEditMode()) {
            bLogin.setOnClickListener(view1 -> {
                if (!LauncherVersionCheck.checkMinimumVersion(getLayoutActivity())) {
                    return;
                }

                // Clearing the NFC id makes loginProcessStart treat this as a username and
                // password login even after an earlier scan.
                nfcReading = "";
                loginProcessStart();
            });
        }
        // Right-to-left languages align the password text to the right.
        if (StringResources.getInstance().isRightToLeft()) etPassword.setGravity(Gravity.RIGHT);

        // Applies the initial show-password state; a null transformation shows plain text.
        if (chkShowPwd.isChecked())
            etPassword.getEditText().setTransformationMethod(null);
        else
            etPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());

        chkShowPwd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The caret position is taken before the transformation changes and set again
            // afterwards, so toggling keeps the caret where it was.
            int currentPosition = etPassword.getEditText().getSelectionStart();
            if (isChecked)
                etPassword.getEditText().setTransformationMethod(null);
            else
                etPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());
            etPassword.getEditText().setSelection(currentPosition);
        });
        // Opens sign-up as a single-top activity, marking it as coming from the login screen and
        // passing the current app id; failures are only printed.
        tvCreateUser.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(getLayoutActivity(), SignUpActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(INTENT_EXTRA_FROM_LOGIN, true);
                intent.putExtra("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                getLayoutActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        getLayoutActivity().setLoginWidget(this);
    }

    public boolean isFollowUpCheckComplete() {
        return isFollowUpCheckComplete;
    }

    /**
     * Reads the show-password checkbox, false when none is bound.
     */
    public Boolean getCheckBoxState() {
        if (null == chkShowPwd)
            return false;
        else
            return chkShowPwd.isChecked();
    }

    public void setCheckBoxChecked(boolean checked) {
        if (null != chkShowPwd)
            chkShowPwd.setChecked(checked);
    }

    public boolean isLoginStatus() {
        return loginStatus;
    }

    public void setUsernameText(String userName) {
        setEditTextText(etUserName, userName);
    }

    public void setPasswordText(String password) {
        setEditTextText(etPassword, password);
    }

    /**
     * Accepts a plain EditText or a GnEditText wrapper; any other view type fails the cast.
     */
    private void setEditTextText(View editText, String text) {
        if (editText instanceof EditText)
            ((EditText) editText).setText(text);
        else ((GnEditText) editText).getEditText().setText(text);
    }

    /**
     * These accessors cast the context to LayoutActivity, which holds the session's SSO and AG
     * users.
     */
    final SsoUser getEnUser() {
        return ((LayoutActivity) context).getSsoUser();
    }

    private AgUserAndroid getAgUser() {
        return ((LayoutActivity) context).getAgUser();
    }

    private void setEnUser(SsoUser ssoUser) {
        ((LayoutActivity) context).setSsoUser(ssoUser);
    }

    final LayoutActivity getLayoutActivity() {
        return (LayoutActivity) context;
    }

    /**
     * Creates the reindexing progress dialog unless the activity is finishing, then on a worker
     * thread reindexes the views of every sync database of the current app plus the system
     * database. Afterwards it closes that dialog, runs the APPSTART commands and, when auto-login
     * is on and the client version is supported, starts the automatic login.
     */
    @Override
    public void setupWidget() {
        if (dbReindexingDialog == null) {
            try {
                if (!((Activity) context).isFinishing()) {
                    dbReindexingDialog = DialogHelper.createProgressDialog(context, StringResources.getInstance().getString("@string/$msgBoxDatabaseIndexingMessage"), ProgressDialog.STYLE_HORIZONTAL, false, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new Thread(() -> {
            try {
                for (String dbName : ReplicationManager.getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    ReplicationManager.reindexViews(StorageHandler.getInstance().getCouchManager().openDatabase(dbName));
                }
                ReplicationManager.reindexViews(StorageHandler.getInstance().getCouchManager().openDatabase("system"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a reindexing exception, so the dialog does not stay open;
            // removeMessages(0) also cancels a reopen scheduled by a DB_REINDEXING_START
            // broadcast.
            DialogHelper.dismissProgressDialog(dbReindexingDialog);
            dbReindexingDialog = null;
            refreshReindexingDialog.removeMessages(0);

            // APPSTART commands run only after reindexing has ended.
            new CommandExecutor().processEvent("APPSTART");

            // No auto-login while PREF_KEY_VIRGIN_LAUNCHER exists and permissions are not granted.
            if (Preferences.contains("PREF_KEY_VIRGIN_LAUNCHER") && !PermissionUtils.checkPermissions()) return;

            if (Preferences.getBoolean("PREF_KEY_AUTO_LOGIN", false)) {
                if (!LauncherVersionCheck.isClientVersionSupported(getLayoutActivity(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    return;
                }

                startAutoLogin();
            }
        }).start();
    }

    /**
     * Looks for widget_en_login.xml in the root directory or in the default app directory; if the
     * root exists, the file is found and its XML text loads, it is validated and parsed. Parsed
     * views keep their declared id in their tag as android:id, while the real view ids come from
     * the parser's id table, so each tagged view is looked up again by its real id before it is
     * stored in the matching field. Returns the parsed root, or null so createView inflates the
     * bundled layout.
     */
    private View checkCustomLayout() {
        // check whether a custom layout file exists for this widget, either in the root or in the default app
        AppDirectory appDirectory = AppFiles.INSTANCE.getRootDirectory();
        if (appDirectory.exists() && (appDirectory.resolveChild("widget_en_login.xml").exists() || AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("widget_en_login.xml").exists())) {
            String layout = StringResources.getInstance().getLayoutXml("widget_en_login.xml");
            if (layout != null) {
                ViewUtils.validateXml(layout);

                LayoutParser<LayoutActivity> parser = new LayoutParser<LayoutActivity>((LayoutActivity) context);

                View view = parser.parse("widget_en_login.xml", layout);
                if (view != null) {
                    Hashtable actionTable = parser.getIds();

                    ArrayList<View> allViews = ViewUtils.collectViews((ViewGroup) view, new ArrayList<View>());
                    for (View widget : allViews) {
                        if (widget.getTag() != null) {
                            if (ArrayUtils.hasTagKey("android:id", widget.getTag())) {
                                // Example: a tag value @+id/bLogin becomes the key bLogin, whose
                                // real id from the table locates the button.
                                String id = ArrayUtils.getTagValue("android:id", widget.getTag()).replace("@+id/", "");

                                if (actionTable.containsKey(id)) {
                                    //use the actual ID (not the virtual ID defined in Layout)
                                    widget = view.findViewById((Integer) actionTable.get(id));
                                    if (widget != null) {
                                        //store relevant views
                                        switch (id) {
                                            case "etUserName":
                                                etUserName = (GnEditText) widget;
                                                internalWidgetId = etUserName.getId();
                                                break;
                                            case "etPassword":
                                                etPassword = (GnEditText) widget;
                                                break;
                                            case "bLogin":
                                                bLogin = (Button) widget;
                                                break;
                                            case "chkShowPw":
                                                chkShowPwd = (CheckBox) widget;
                                                break;
                                            case "tvCreateUser":
                                                tvCreateUser = (TextView) widget;
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Entry point of every login: button, NFC scan or auto-login. It stops when permissions are
     * missing, resets the per-attempt state, runs the LOGIN commands on a worker thread and hands
     * the credentials to the activity. A usable local user goes to offlineStart; otherwise an
     * online login is tried, which needs a network connection and, with PREF_KEY_WIFI_ONLY on,
     * Wi-Fi.
     */
    final void loginProcessStart() {
        Logger.log(Logger.LogGroup.INFO, TAG, "loginProcessStart() ENTER");

        if (!PermissionUtils.checkPermissions()) {
            Logger.log(Logger.LogGroup.INFO, TAG, "PermissionUtils.checkAndAskCriticalActionsPermissions() == FALSE!");
            return;
        }

        // Cleared so the first-launch wait and initiateCommandsReplication do nothing until
        // replicationReady is set again for this attempt.
        ReplicationService.replicationReady = null;
        this.onlineRoleChecked = false;

        // set LOGIN lifecycle command
        new Thread(() -> {
            Logger.log(Logger.LogGroup.INFO, TAG, "loginProcessStart(): CommandsExecutor: process LOGIN commands");
            new CommandExecutor().processEvent("LOGIN");
        }).start();

        // Stays false until an offline or AG login succeeds, which keeps afterIwLoginSuccess
        // inactive meanwhile.
        loginStatus = false;
        getLayoutActivity().addLifecycleListener(this);

        // The field is trimmed in place and LoginData also gets the lowercased username; the
        // password is used exactly as typed.
        etUserName.getEditText().setText(etUserName.getText().toString().trim());
        LoginData loginData = new LoginData(etUserName.getText().toString().toLowerCase().trim(), etPassword.getText().toString(), nfcReading);
        Logger.log(Logger.LogGroup.INFO, TAG, "loginProcessStart(): LoginData - username: " + loginData.getUsername() + " password: " + StringEncoder.mask(loginData.getPassword()) + " nfc: " + StringEncoder.mask(loginData.getNfc()));
        getLayoutActivity().setLoginData(loginData);
        // For an NFC login this call may also replace the username in loginData with the one
        // stored for the tag.
        boolean existingOfflineUser = checkIfLocalUserExistsAndCanUseApp(loginData);

        if (!existingOfflineUser) {
            Logger.log(Logger.LogGroup.INFO, TAG, "loginProcessStart(): checkIfLocalUserExistsAndCanUseApp() == FALSE");
            // Without a local user only an online login remains; no network, or Wi-Fi-only mode
            // without Wi-Fi, ends the attempt with the at-least-one-login message.
            if (!NetworkUtils.isNetworkConnected() || (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected())) {
                msgAtLeastOneLoginNecessary();
                stopProgressScreen();
                Logger.log(Logger.LogGroup.INFO, TAG, "loginProcessStart(): no internet connection, stop online login process");
                return;
            }
            onlineStart();
        } else {
            Logger.log(Logger.LogGroup.INFO, TAG, "loginProcessStart(): checkIfLocalUserExistsAndCanUseApp() == TRUE");
            if (!NetworkUtils.isNetworkConnected() || (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected())) {
                //check if is first launched
                UserEntity user = UserRepository.getUserByUserName(loginData.getUsername());
                // Offline with a local user: a non-default app whose first run has not finished
                // for this user cannot start offline; the default app is exempt.
                if (user != null && !StorageHandler.getInstance().getSyncManager().isFirstRunDone(user.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()) && !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    msgAtLeastOneLoginNecessary();
                    stopProgressScreen();
                    Logger.log(Logger.LogGroup.INFO, TAG, "loginProcessStart(): no internet connection, isFirstRunFlagForUserAppSet==FALSE, stop offline login process");
                    return;
                }
            }
            // Also reached while online: offlineStart itself falls back to onlineStart when the
            // stored password days or credentials do not allow an offline login.
            offlineStart(loginData, true);
        }
    }

    /**
     * Validates typed credentials (skipped for NFC), shows the authenticating spinner and runs a
     * HostCheckTask, whose result arrives in onHostChecked and starts the SSO login. A failed
     * validation returns after marking the field with an error.
     */
    private void onlineStart() {
        Logger.log(Logger.LogGroup.INFO, TAG, "onlineStart() ENTER");

        if (nfcReading.equals("")) {
            if (!checkUsernameValidation(etUserName.getEditText(), globalEvent) || !checkPasswordValidation(etPassword.getEditText(), globalEvent))
                return;
        }

        showDialog(StringResources.getInstance().getString("@string/$gnLoginAuthenticatingToast"));
        HostCheckTask pingCheck = new HostCheckTask(getContext(), this, false);
        try {
            Logger.log(Logger.LogGroup.INFO, TAG, "onlineStart() asyncHostCheck execute");
            pingCheck.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each msg helper logs and shows an error dialog whose code comes from ErrorCodes.CODES under
     * the same string key as the message.
     */
    private void msgAtLeastOneLoginNecessary() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgAtLeastOneLoginNecessary()");

        DialogHelper.showErrorDialogWithCodeAndFlags(ErrorCodes.CODES.get("@string/$msgBoxAtLeastOneLogin"), StringResources.getInstance().getString("@string/$msgBoxAtLeastOneLogin"), false, true);
    }

    private void msgObrolioAppDisabledForUser() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgObrolioAppDisabledForUser()");
        // Removes the progress overlay first so the form is visible behind the dialog.
        stopProgressScreen();
        DialogHelper.showErrorDialogWithCodeAndFlags(ErrorCodes.CODES.get("@string/$msgBoxAppNotEnabledForUser"), StringResources.getInstance().getString("@string/$msgBoxAppNotEnabledForUser"), false, true);
    }

    private void msgInvalidLoginData() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgInvalidLoginData()");

        DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxInvalidUserName"), StringResources.getInstance().getString("@string/$msgBoxInvalidUserName"));
    }

    private void msgDisabledSSoUser() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgDisabledSSoUser()");
        DialogHelper.showErrorDialogWithCodeAndTitle(ErrorCodes.CODES.get("@string/$msgBoxDisabledUserException"), StringResources.getInstance().getString("@string/$msgBoxDisabledUserException"), StringResources.getInstance().getString("@string/$msgBoxCodeTitle"));
    }

    private void msgDisabledSSoUserLoginAttempts() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgDisabledSSoUserLoginAttempts()");
        DialogHelper.showErrorDialogWithCodeAndTitle(ErrorCodes.CODES.get("@string/$msgBoxDisabledUserException"), StringResources.getInstance().getString("@string/$msgBoxDisabledUserLoginAttemptsException"), StringResources.getInstance().getString("@string/$msgBoxCodeTitle"));
    }

    private void msgBadResponseShowReplicationDown() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgBadResponseShowReplicationDown()");

        //replication down
        DialogHelper.showErrorDialogWithCodeAndFlags(ErrorCodes.CODES.get("@string/$msgBoxLoginIoException"), StringResources.getInstance().getString("@string/$msgBoxLoginIoException"), false, true);
    }

    private void msgEnaikoonSerialImeiError() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgEnaikoonSerialImeiError()");

        DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxSerialImeiMissing"), StringResources.getInstance().getString("@string/$msgBoxSerialImeiMissing"));
    }

    private void msgReplicationPushDisabled(String code) {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgReplicationPushDisabled(" + code + ")");

        // Shown only while a network connection exists; the code is appended to the message text
        // and the dialog is kept in pushDisabledDialog. Errors while showing are printed and
        // ignored.
        try {
            if (NetworkUtils.isNetworkConnected() && getLayoutActivity() != null && StringResources.getInstance() != null) {
                pushDisabledDialog = DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxErrorReplicationPushDisabled"), StringResources.getInstance().getString("@string/$msgBoxErrorReplicationPushDisabled") + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void msgLoginUserNotFound() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgLoginUserNotFound()");

        DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxInvalidUserName"), StringResources.getInstance().getString("@string/$msgBoxInvalidUserName"));
    }

    private void msgLoginPasswordExpired() {
        Logger.log(Logger.LogGroup.INFO, TAG, "msgLoginPasswordExpired()");

        DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxLoginPasswordExpired"), StringResources.getInstance().getString("@string/$msgBoxLoginPasswordExpired"));
    }

    /**
     * Starts the SSO login task, NFC type when a tag id is present, USERPASS otherwise; the result
     * returns through processFinish. The session is marked online at once, before the task
     * finishes.
     */
    private void ssoLogin(LoginData loginData) {
        if (loginData.getNfc().equals("")) {
            Logger.log(Logger.LogGroup.INFO, TAG, "ssoLogin() USERPASS");
            SsoLoginTask asyncSsoLogin = new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, this, orientation);
            asyncSsoLogin.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
        } else {
            Logger.log(Logger.LogGroup.INFO, TAG, "ssoLogin() NFC");
            SsoLoginTask asyncSsoLogin = new SsoLoginTask(SsoLoginTask.LoginType.NFC, this, orientation);
            asyncSsoLogin.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
        }
        getLayoutActivity().getSession().setIsOfflineLogin(false);
    }

    /**
     * Tries a login from the local user table. It loads user tables, stores the username as
     * lastLoggedUser and, when the stored AG user has the current app, puts the stored SSO and AG
     * users on the activity. The stored password days then decide: zero goes online; otherwise a
     * stored NFC id or a matching credential hash completes the login offline, and a mismatch goes
     * online. showOfflineAlert picks the message when no local user exists: true for no
     * connectivity, false for an unreachable server.
     */
    private void offlineStart(LoginData loginData, boolean showOfflineAlert) {
        Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart() showFirstTimeMessage==" + showOfflineAlert);

        int isValidOfflineUser = 0;
        isFirstLaunch = false;
        // User views are loaded into memory before any lookup below.
        StartupUtils.loadUserTables(getLayoutActivity(), StorageHandler.getInstance()); //load views into memory

        if (nfcReading.equals("")) {
            if (!checkUsernameValidation(etUserName.getEditText(), globalEvent) || !checkPasswordValidation(etPassword.getEditText(), globalEvent))
                return;
        }

        UserEntity existingOfflineUser = UserRepository.getUserByUserName(loginData.getUsername());
        Preferences.putString("lastLoggedUser", loginData.getUsername());
        if (existingOfflineUser != null) {
            Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart() user exists!");
            //user exists
            try {
                // Unreadable stored JSON makes the IOException handler delete the local record by
                // username; the method then goes on with the entity already loaded.
                AgUserAndroid user = ObrolioLauncherApplication.objectMapper.readValue(existingOfflineUser.getAgUserJson(), AgUserAndroid.class);
                if (user != null && isObrolioAppExisting(user)) {
                    //user exists and let the app start in basic mode
                    SsoUser agLoggedInUser = ObrolioLauncherApplication.objectMapper.readValue(existingOfflineUser.getSsoUserJson(), SsoUser.class);
                    getLayoutActivity().setSsoUser(agLoggedInUser);
                    loggedInUser = user;
                    getLayoutActivity().setAgUser(user);
                } else {
                    //user exists but with app disabled, show alert
                    if (isFollowUpCheckComplete) {
                        // A follow-up check is started only when none is pending; the login ends
                        // here either way.
                        isFollowUpCheckComplete = false;
                        checkfollowUpUserData();
                    }
                    msgObrolioAppDisabledForUser();
                    Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart() user NOT exists or app disabled for user!");
                    return;
                }

            } catch (IOException e) {
                Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (invalid mapping 1): " + loginData.getUsername());
                UserRepository.deleteUserByUserName(loginData.getUsername());
                e.printStackTrace();
            }

            SsoUser ssoUser = null;
            try {
                ssoUser = ObrolioLauncherApplication.objectMapper.readValue(existingOfflineUser.getSsoUserJson(), SsoUser.class);
            } catch (Exception e) {
                Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (invalid mapping 2): " + loginData.getUsername());
                UserRepository.deleteUserByUserName(loginData.getUsername());
                e.printStackTrace();
            }

            if (ssoUser != null) {
                // Any nonzero value, negative included, allows the offline checks below; zero,
                // which is also the value when the SSO JSON could not be read, sends the login
                // online.
                isValidOfflineUser = ssoUser.getPasswordDaysLeft();
            }

            // Hash of the stored username and password, compared below with
            // loginData.getEncryptedUPCredentials().
            String existingUserPasswordHash = StringEncoder.encrypt(existingOfflineUser.getUserName() + existingOfflineUser.getPassword());
            String existingUserNfc = existingOfflineUser.getNfc();

            Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart() user validity == " + isValidOfflineUser);
            //check for user validation
            if (isValidOfflineUser != 0) {
                //user has remaining days
                if (existingUserNfc == null && (existingUserPasswordHash == null || !loginData.getEncryptedUPCredentials().equals(existingUserPasswordHash))) {
                    // A user without a stored NFC id whose credentials differ from the stored hash
                    // goes online, where the server decides.
                    if (!loginData.getEncryptedUPCredentials().equals(existingUserPasswordHash)) {
                        //user is valid but password different - go online
                        Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart(): enter onlineStart()");
                        onlineStart();
                    } else {
                        //no stored credentials - check user data and show invalid login
                        Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart(): enter checkfollowUpUserData()");
                        checkfollowUpUserData();
                        DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxInvalidUserName"), StringResources.getInstance().getString("@string/$msgBoxInvalidUserName"));
                    }

                } else {
                    //user exists and let the app start in offline mode
                    loginStatus = true;
                    // Offline success: the session is flagged offline and afterIwLoginSuccess
                    // continues as after an online login.
                    getLayoutActivity().getSession().setIsOfflineLogin(true);
                    Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart(): enter afterIwLoginSuccess()");
                    afterIwLoginSuccess();
                }
            } else {
                //user had invalid values go online
                Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart(): enter onlineStart() 2");
                onlineStart();
            }
        } else {
            Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart() user NOT exists!");
            //user not exists
            if (showOfflineAlert) {
                Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart(): need at least one online login");

                //no connectivity
                stopProgressScreen();
                //at least one login necessary
                DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxAtLeastOneLogin"), StringResources.getInstance().getString("@string/$msgBoxAtLeastOneLogin"));
            } else {
                Logger.log(Logger.LogGroup.INFO, TAG, "offlineStart(): server unavailable");
                //exists but host is not available
                DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxObrolioServersUnavailable"), StringResources.getInstance().getString("@string/$msgBoxObrolioServersUnavailable"));
            }
        }
    }

    /**
     * Decides whether an offline login is possible. For an NFC login the tag first maps to a
     * stored username, written into loginData, and the user is then looked up by name and tag;
     * otherwise by name and password. Returns false when no record or no AG JSON exists, when the
     * stored SSO result has error fail, when the AG JSON cannot be read, when replication details
     * or their URL are missing, or when the user and app have not passed the APK migration check.
     */
    private boolean checkIfLocalUserExistsAndCanUseApp(LoginData loginData) {
        UserEntity existingOfflineUser;
        if (!nfcReading.equals("")) {
            existingOfflineUser = UserRepository.getUserByNfc(nfcReading);
            if (existingOfflineUser != null) {
                loginData.setUsername(existingOfflineUser.getUserName());
            }
        }
        if (!nfcReading.equals("")) {
            existingOfflineUser = UserRepository.getUserByNameAndNfc(loginData.getUsername(), nfcReading);
        } else {
            existingOfflineUser = UserRepository.getUserByNameAndPassword(loginData.getUsername(), loginData.getPassword());
        }
        AgUserAndroid user = null;
        if (existingOfflineUser == null || existingOfflineUser.getAgUserJson() == null) {
            Logger.log(Logger.LogGroup.INFO, TAG, "checkIfLocalUserExistsAndCanUseApp(): user NOT exists!");
            //user or its ag json does not exist locally
            return false;
        } else {
            // An unreadable SSO JSON deletes the record by username but does not return false by
            // itself; the AG checks below still run on the entity already loaded.
            if (existingOfflineUser.getSsoUserJson() != null) {
                SsoUser ssoUser = null;
                try {
                    ssoUser = ObrolioLauncherApplication.objectMapper.readValue(existingOfflineUser.getSsoUserJson(), SsoUser.class);
                } catch (Exception e) {
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (invalid mapping 3): " + loginData.getUsername());
                    UserRepository.deleteUserByUserName(loginData.getUsername());
                    e.printStackTrace();
                }
                if (ssoUser != null && ssoUser.getError() != null && ssoUser.getError().equals("fail")) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "checkIfLocalUserExistsAndCanUseApp(): user in error: " + ssoUser.getCode());
                    return false;
                }
            }
            try {
                user = ObrolioLauncherApplication.objectMapper.readValue(existingOfflineUser.getAgUserJson(), AgUserAndroid.class);
            } catch (Exception e) {
                //user not mapped correctly
                return false;
            }
            //user exists but replication details are missing or have not yet migrated
            if (user == null || user.getReplicationDetails() == null || user.getReplicationDetails().getUrl() == null || !ApkMigrationChecker.instance.hasMigrated(existingOfflineUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))
                return false;
        }
        return true;
    }

    /**
     * Checks that the AG user's applications include the current app by comparing each filename
     * with .zip removed to the app id; example: sales.zip matches app id sales. The default app
     * always passes, and a null list fails with a log entry.
     */
    private boolean isObrolioAppExisting(AgUserAndroid user) {
        //do not check existence of user for default App - default user must always be able to use it
        if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
            return true;
        }
        if (user.getApplications() == null) {
            Logger.log(Logger.LogGroup.OTHER, TAG, "isObrolioAppExisting FAILED for AgUser: " + user.toString());

            return false;
        }
        for (AgAppAndroid app : user.getApplications()) {
            if (app.getFilename().replace(".zip", "").equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))
                return true;
        }
        Logger.log(Logger.LogGroup.OTHER, TAG, "isObrolioAppExisting FAILED for AgUser: " + user.toString());

        return false;
    }

    /**
     * Continues after an offline or AG login and does nothing unless loginStatus is true. A
     * returning user, with a usable local record and a stored replication preference key for this
     * user and app, gets stored data refreshed, checks run, command pulls and sync restarted and
     * is forwarded once the restore is settled. Any other case is treated as the app's first
     * launch: replication is set up from scratch and, for non-default apps, completion arrives
     * later through the broadcasts handled while isFirstLaunch is true.
     */
    public void afterIwLoginSuccess() {
        Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess() ENTER");

        if (loginStatus) {
            // Credentials are rebuilt from the current field values and NFC id.
            final LoginData loginData = new LoginData(etUserName.getText().toString().toLowerCase().trim(), etPassword.getText().toString(), nfcReading);
            if (checkIfLocalUserExistsAndCanUseApp(loginData) && Preferences.contains(ReplicationManager.buildPrefKey(getAgUser().getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {
                //local user exists and the app has already run for this user
                if (isFirstLaunch) {
                    // While this instance's first-launch setup is still running, a later call
                    // leaves everything to that flow.
                    return;
                }
                //NOT obrolio app first launch
                Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): NOT obrolio app first launch");

                try {
                    // A database reset started here ends this call; the reset flow takes over.
                    if (checkIfResetDatabase()) return;

                    // The AG user takes the login username before saveIWUserToPrefs writes it back
                    // to the local table; trial and terms checks follow.
                    getAgUser().setUserName(loginData.getUsername());
                    //update agUser in db, e.g. when its role has changed
                    saveIWUserToPrefs();
                    trialExpirationCheck(getLayoutActivity().ssoUser, loginData);
                    eulaCheck(loginData);
                    // Changes the shared application-wide mapper, so every later read in the app
                    // tolerates unknown JSON properties.
                    ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    // The AG user is read back from the table and set as both the static and the
                    // activity user; a read failure leaves both null.
                    final UserEntity userEntity = UserRepository.getUserByUserName(loginData.getUsername());
                    if (userEntity != null) {
                        AgUserAndroid ag = null;
                        try {
                            ag = ObrolioLauncherApplication.objectMapper.readValue(userEntity.getAgUserJson(), AgUserAndroid.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        GnLogin.loggedInUser = ag;
                        getLayoutActivity().setAgUser(ag);

                        // The per-app auid preference is updated only when one is already saved
                        // and differs from the current username; an empty value is left for the
                        // first-launch path to fill.
                        String savedAuid = Preferences.getString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), "");
                        if (getAgUser() != null && getAgUser().getUserName() != null && !savedAuid.equals("") && !savedAuid.equals(getAgUser().getUserName())) {
                            Preferences.putString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), getAgUser().getUserName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): replicatePreparedCommandsCompanyToLocal()");
                // Company command pull always restarts here; continuous sync only for apps other
                // than the default app.
                StorageHandler.getInstance().getSyncManager().startExecuteCompanyCommandsPull();

                if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): startContinuousReplication()");
                    StorageHandler.getInstance().startSync();
                }
                // Closes only a progress dialog whose progress is zero; see hideDialog.
                hideDialog(false);

                if (getChildAt(0) != null) getChildAt(0).setVisibility(VISIBLE);

                //check if matching role exists -> start app , role not exists logout
                if (RoleUtils.hasMatchingRole(getLayoutActivity().getAgUser())) {
                    //role exists
                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): matching role exists 2!");
                    // With a restore pending the restoration dialog is shown and
                    // Flags.restoreState stays unset until other code sets it; otherwise the
                    // restoration is discarded and the flag set to false, so the wait below ends
                    // at once.
                    if (Flags.hasRestorePending(getLayoutActivity()))
                        DialogHelper.showRestorationDialog();
                    else {
                        Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 3");
                        Flags.deleteRestoration(getLayoutActivity());
                        Flags.restoreState = false;
                    }

                    // Polls every 200 ms off the main thread until Flags.restoreState is set, then
                    // handles the decision on the main thread.
                    new Thread(() -> {
                        while (Flags.restoreState == null) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            // A true state shows a restoration spinner; the restore itself starts
                            // in a second main-thread post after a 200 ms pause.
                            if (Flags.restoreState != null && Flags.restoreState) {
                                restoreProgressDialog = DialogHelper.createProgressDialog(context, StringResources.getInstance().getString("@string/$msgBoxRestorationMessage"), ProgressDialog.STYLE_SPINNER, false, 0, 0);
                            }

                            new Thread(() -> {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.post(() -> {
                                    if (Flags.restoreState != null && Flags.restoreState) {
                                        Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore 2");
                                        Flags.startRestore(getLayoutActivity(), this);
                                        try {
                                            // The spinner is closed only while the activity held
                                            // by StorageHandler is not destroyed; errors are
                                            // printed.
                                            if (restoreProgressDialog != null && !((Activity) StorageHandler.getInstance().getContext()).isDestroyed()) {
                                                restoreProgressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 4");
                                        Flags.deleteRestoration(getLayoutActivity());

                                        DialogHelper.dismissProgressDialog(dbReindexingDialog);
                                        dbReindexingDialog = null;
                                        refreshReindexingDialog.removeMessages(0);

                                        // A declined value under the xyml preference of the SSO
                                        // user stops here without navigating; the flag is reset
                                        // and a follow-up check may start.
                                        if (Preferences.getString("xyml" + getEnUser().getUserName(), "").equals("declined")) {
                                            Flags.restoreState = null;
                                            if (isFollowUpCheckComplete) {
                                                isFollowUpCheckComplete = false;
                                                checkfollowUpUserData();
                                            }
                                            return;
                                        }
                                        // no restore pending
                                        Logger.log(Logger.LogGroup.INFO, TAG, "login1 success, goto: " + ArrayUtils.getTagValue(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                        // Navigates to the layout named in this widget's tag under
                                        // ACTION_TO_LAYOUT_LOGIN.
                                        TreeNode event = new TreeNode("gn:act_toLayoutClick", ArrayUtils.getTagValue(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                        globalEvent.resolveAction(event, this);
                                    }
                                    // Reset to null so the next restore wait blocks again until a
                                    // new decision is made.
                                    Flags.restoreState = null;
                                    if (isFollowUpCheckComplete) {
                                        isFollowUpCheckComplete = false;
                                        checkfollowUpUserData();
                                    }
                                });
                            }).start();
                        });
                    }).start();
                } else {
                    //no matching role
                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): NO matching role!");
                    // A missing role triggers one online login per attempt; onlineRoleChecked
                    // keeps it from repeating when that login again finds no role.
                    if (!onlineRoleChecked) {
                        onlineStart();
                        onlineRoleChecked = true;
                    }
                }
            } else {
                Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): obrolio app first launch");
                String savedAuid;
                //obrolio app first launch
                if (checkIfResetDatabase()) return;

                // A missing or different saved auid stops the system replicators before the new
                // username is stored.
                savedAuid = Preferences.getString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), "");
                if (savedAuid.equals("") || !savedAuid.equals(getAgUser().getUserName())) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): enter stopDataReplication()");
                    StorageHandler.getInstance().getSyncManager().stopSystemReplicators();
                }
                Preferences.putString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), getAgUser().getUserName());

                // From here on newBroadcastIntentArrived handles first-run broadcasts, and later
                // calls of this method on the returning path return early.
                isFirstLaunch = true;
                if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    // Non-default apps reset syncDetailsPending and show a horizontal first-run
                    // progress dialog, which ordinary hideDialog calls leave open once it has
                    // progress.
                    ReplicationManager.syncDetailsPending = 0;
                    showDialog(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxLoginFirstTime") + "\n\n" + StringResources.getInstance().getString("@string/$dbLoadingDataToast")).toString(), ProgressDialog.STYLE_HORIZONTAL, false, 1, 1);
                }
                GnLogin.loggedInUser = getAgUser();
                saveIWUserToPrefs();

                // Equivalent to: Wi-Fi-only mode off, or Wi-Fi connected. Command replication
                // starts only if replicationReady is already set; the default app also starts its
                // command pulls and push here.
                if (!Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) || (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && DeviceInfo.isWifiConnected())) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start command replicators");
                    initiateCommandsReplication();
                    if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                        StorageHandler.getInstance().getSyncManager().startExecuteCompanyCommandsPull();
                        StorageHandler.getInstance().getSyncManager().startExecuteDeviceCommandsPull();
                        StorageHandler.getInstance().getSyncManager().startPreparedCommandsPush();
                    }
                }

                // Null makes trialExpirationCheck read the SSO user from the local table.
                trialExpirationCheck(null, loginData);
                eulaCheck(loginData);

                if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {

                    // Needs Wi-Fi in Wi-Fi-only mode and any network otherwise; without it the
                    // dialog closes and the Wi-Fi message is shown.
                    if ((Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && DeviceInfo.isWifiConnected()) || (!Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && NetworkUtils.isNetworkConnected())) {
                        // On a worker thread: logs in to SSO to get a ticket, generates the server
                        // tables with it, then waits for replication details before starting
                        // command replication and sync on the main thread. A null SSO result is
                        // only logged.
                        new Thread(() -> {
                            SsoUser ssoUser;
                            if (loginData.getNfc().equals("")) {
                                Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): SsoService.loginJson");
                                ssoUser = SsoUserMapper.loginJson(new SsoUser(), loginData);
                            } else {
                                Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): SsoService.loginNfc");
                                ssoUser = SsoUserMapper.loginNfc(new SsoUser(), loginData);
                            }
                            if (ssoUser != null) {
                                ((LayoutActivity) context).setSsoUser(ssoUser);
                                Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): generateServerTables");
                                if (GnAppManagerAdapter.generateServerTables((LayoutActivity) context, ssoUser.getTicket(), ObrolioLauncherApplication.getInstance().getObrolioApp())) {
                                    // wait until the replication details are available
                                    while (ReplicationService.replicationReady == null) {
                                        // Polls every 300 ms; loginProcessStart cleared
                                        // replicationReady, so this waits for details of the
                                        // current attempt.
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    new Handler(((LayoutActivity) context).getMainLooper()).post(this::initiateCommandsReplication);
                                    // then the first run of the app's data (tables, data, reindex) and the continuous replications
                                    new Handler(((LayoutActivity) context).getMainLooper()).post(StorageHandler.getInstance()::startSync);
                                }
                            } else {
                                Logger.log(Logger.LogGroup.OTHER, TAG, "afterIwLoginSuccess: enUser is NULL!");
                            }
                        }).start();
                    } else {
                        Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): no internet connection");
                        hideDialog(false);
                        DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxWifiRequired"));
                    }
                } else {
                    // The default app has no replication wait and goes straight to the role check
                    // and restore handling; unlike the returning path, no follow-up check is
                    // started at the end.
                    hideDialog(false);
                    //check if matching role exists -> start app , role not exists logout
                    if (RoleUtils.hasMatchingRole(getLayoutActivity().getAgUser())) {
                        //role exists
                        Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): matching role exists!");
                        if (getChildAt(0) != null) getChildAt(0).setVisibility(VISIBLE);

                        //first perform restore if pending
                        if (Flags.hasRestorePending(getLayoutActivity()))
                            DialogHelper.showRestorationDialog();
                        else {
                            Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 2");
                            Flags.deleteRestoration(getLayoutActivity());
                            Flags.restoreState = false;
                        }

                        new Thread(() -> {
                            while (Flags.restoreState == null) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                if (Flags.restoreState != null && Flags.restoreState) {
                                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore 3");
                                    Flags.startRestore(getLayoutActivity(), this);
                                } else {
                                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 3");
                                    Flags.deleteRestoration(getLayoutActivity());

                                    DialogHelper.dismissProgressDialog(dbReindexingDialog);
                                    dbReindexingDialog = null;
                                    refreshReindexingDialog.removeMessages(0);

                                    if (Preferences.getString("xyml" + getEnUser().getUserName(), "").equals("declined")) {
                                        Flags.restoreState = null;
                                        return;
                                    }

                                    // no restore pending
                                    Logger.log(Logger.LogGroup.INFO, TAG, "login2 success, goto: " + ArrayUtils.getTagValue(ACTION_TO_LAYOUT_LOGIN, getTag()));

                                    TreeNode event = new TreeNode("gn:act_toLayoutClick", ArrayUtils.getTagValue(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                    globalEvent.resolveAction(event, this);
                                }
                                Flags.restoreState = null;
                            });
                        }).start();

                    } else {
                        //no matching role
                        Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): NO matching role!");
                    }
                }
            }
        }
    }

    /**
     * Reads the stored SSO user by username, falling back to the NFC id, and when it has not
     * accepted the terms and a network exists, logs in to SSO on a worker thread. The fresh result
     * is written to the local table with the typed password and NFC id. Code 4 or accepted terms
     * end it; otherwise, on the main thread, a pending xyml preference sends the confirmation and
     * any other value shows the terms dialog.
     */
    private void eulaCheck(final LoginData loginData) {
        Logger.log(Logger.LogGroup.INFO, TAG, "eulaCheck() ENTER");

        try {
            SsoUser ssoUser = null;
            UserEntity userEntity = UserRepository.getUserByUserName(loginData.getUsername());
            if (userEntity == null) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to find local user for username: " + loginData.getUsername() + ". Trying by nfc...");
                userEntity = UserRepository.getUserByNfc(nfcReading);
                if (userEntity == null) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to find local user for nfc: " + StringEncoder.mask(nfcReading));
                    return;
                }
            }
            ssoUser = ObrolioLauncherApplication.objectMapper.readValue(userEntity.getSsoUserJson(), SsoUser.class);

            if (NetworkUtils.isNetworkConnected()) {
                if (ssoUser != null && !ssoUser.isObrolioGtcAccepted()) {
                    new Thread(() -> {
                        SsoUser enUser = null;
                        if (nfcReading != null && nfcReading.length() > 0) {
                            enUser = SsoUserMapper.loginNfc(new SsoUser(), loginData);
                        } else {
                            enUser = SsoUserMapper.loginJson(new SsoUser(), loginData);
                        }

                        if (enUser == null) {
                            return;
                        }

                        String userJson = null;

                        try {
                            userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(enUser);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        if (UserRepository.getUserById(enUser.getUserId().toString()) == null) {
                            UserRepository.insertUser(enUser.getUserId().toString(), enUser.getUserName(), etPassword.getText().toString(), nfcReading, userJson, null);
                        } else {
                            UserRepository.updateUser(enUser.getUserId().toString(), enUser.getUserName(), etPassword.getText().toString(), nfcReading, userJson, null);
                        }
                        if (enUser.getCode().equals("4")) { //4: too many login attempts
                            return;
                        }
                        if (enUser.isObrolioGtcAccepted()) {
                            return;
                        }

                        SsoUser finalSsoUser = enUser;
                        new Handler(context.getMainLooper()).post(() -> {
                            if (Preferences.getString("xyml" + finalSsoUser.getUserName(), "").equals("pending")) {
                                EulaConfirmation.sendConfirmation(finalSsoUser.getUserName(), finalSsoUser.getUserId(), finalSsoUser.getTicket(), true);
                            } else {
                                EulaService.INSTANCE.showEulaDialog(finalSsoUser, StringResources.getInstance().getString("@string/$msgBoxEulaAccept"), StringResources.getInstance().getString("@string/$msgBoxEulaDecline"));
                            }
                        });
                    }).start();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the command pull replicators only once ReplicationService.replicationReady is set;
     * before that the call does nothing, and it is called again from onReplicationDetailsRetrieved
     * and the first-launch thread. Exceptions are printed.
     */
    private void initiateCommandsReplication(){
        Logger.log(Logger.LogGroup.INFO, TAG, "initiateCommandsReplication() ENTER");

        try {
            if (ReplicationService.replicationReady != null) {
                StorageHandler.getInstance().getSyncManager().startCommandsPull();

                StorageHandler.getInstance().getSyncManager().startExecuteAllCommandsPull();
                StorageHandler.getInstance().getSyncManager().startExecuteDeviceCommandsPull();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the SSO result on the activity and, when it carries an error value other than fail
     * and a user id, continues with the AG login using its ticket; otherwise shows the
     * invalid-login message.
     */
    private void afterSsoLogin(SsoUser enUser) {
        Logger.log(Logger.LogGroup.INFO, TAG, "afterSsoLogin() ENTER");

        setEnUser(enUser);

        if (getEnUser() != null && getEnUser().getError() != null && !getEnUser().getError().equals(SsoUserMapper.ERROR_FAIL_VALUE) &&
                getEnUser().getUserId() != null && getEnUser().getUserId() != SsoUserMapper.NULL_USER_ID)
            iwLogin(getEnUser().getTicket());
        else
            msgInvalidLoginData();
    }

    private void resetPassword(){
        Logger.log(Logger.LogGroup.INFO, TAG, "resetPassword() ENTER");

        LoginData loginData = new LoginData(etUserName.getText().toString(), etPassword.getText().toString(), nfcReading);
        try {
            ResetPasswordTask asyncResetPasswordTask = new ResetPasswordTask(this, orientation);
            asyncResetPasswordTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The AG login needs the device serial number; an empty one stops with an error. The task
     * queries ACTIVE_SERVER with the SSO ticket and reports its AgUserAndroid to processFinish.
     */
    private void iwLogin(String ticket) {
        Logger.log(Logger.LogGroup.INFO, TAG, "iwLogin() ENTER");

        if (DeviceIds.getSerialNumber().equals("")) {
            msgEnaikoonSerialImeiError();
            return;
        }
        Logger.log(Logger.LogGroup.INFO, TAG, "iwLogin() execute AsyncAgLogin");
        AgLoginTask asyncAgLogin = new AgLoginTask(this, orientation, ticket);
        asyncAgLogin.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), ACTIVE_SERVER);
    }

    /**
     * No custom layout methods are handled by this widget.
     */
    @Override
    public boolean invokeObrolioMethod(String methodName, View widgetView, String currentView, String targetView, LayoutParser parser) {
        return false;
    }

    /**
     * Writes the activity's AG user as JSON into the local user table, inserting or updating by
     * user id with null password, NFC and SSO fields. It needs replication details and a user id
     * that is neither null nor the text null; it then records for this user and app whether the
     * application named like the app id is an APK, 0 when none matches.
     */
    private void saveIWUserToPrefs() {
        Logger.log(Logger.LogGroup.INFO, TAG, "saveIWUserToPrefs() ENTER");
        AgUserAndroid user = getAgUser();
        String userJson = null;
        try {
            userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(user);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (user == null || user.getReplicationDetails() == null) {
            Logger.log(Logger.LogGroup.OTHER, TAG, "User not saved to local db, no replication details.");
            return;
        }
        if (user.getUserId() != null && !user.getUserId().equals("null")) {
            if (UserRepository.getUserById(user.getUserId()) == null) {
                UserRepository.insertUser(user.getUserId(), user.getUserName(), null, null, null, userJson);
            } else {
                UserRepository.updateUser(user.getUserId(), user.getUserName(), null, null, null, userJson);
            }
            boolean isApk = false;
            if (user.getApplications() != null) for (AgAppAndroid app : user.getApplications()) {
                if (app.getName().equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    isApk = app.isApk();
                    break;
                }
            }
            ApkMigrationChecker.instance.saveApkFlag(user.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), isApk ? 1 : 0);
        }
    }

    /**
     * Receives login task results and dispatches by type: AgUserAndroid from the AG login, SsoUser
     * from the SSO tasks, and null. An SsoUser passes through two blocks: the first stores it and
     * handles terms acceptance, the second continues either the normal login or the follow-up
     * check, chosen by isFollowUp.
     */
    @Override
    public <T> void processFinish(T output) {
        Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() ENTER");

        if (output instanceof AgUserAndroid) { // AG login task result
            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() output instanceof AgUserAndroid");
            hideDialog(false);
            AgUserAndroid agLoggedInUser = (AgUserAndroid) output;

            // No user id: marker values of a failed request (company Err, or an id starting with
            // Error_) end silently; otherwise an offline login is tried with showOfflineAlert
            // false, so a missing local user gets the servers-unavailable message.
            if (agLoggedInUser.getUserId() == null) {
                if ("Err".equals(agLoggedInUser.getCompany()) || (agLoggedInUser.getId() != null && agLoggedInUser.getId().startsWith("Error_")))
                    return;
                LoginData loginData = new LoginData(etUserName.getText().toString().toLowerCase().trim(), etPassword.getText().toString(), nfcReading);
                //if login exists as offline user then log in offline else show the correct error
                Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() enter offlineStart()");
                offlineStart(loginData, false);
                return;
            }

            // set username in lowercase
            agLoggedInUser.setUserName(etUserName.getText().toString().toLowerCase().trim());

            // From here the login counts as successful; the record is stored with the typed
            // password, the NFC id and the AG JSON.
            loginStatus = true;
            String userJson = null;
            try {
                userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(agLoggedInUser);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            if (UserRepository.getUserById(agLoggedInUser.getUserId()) == null) {
                UserRepository.insertUser(agLoggedInUser.getUserId(), agLoggedInUser.getUserName(), etPassword.getText().toString(), nfcReading, null, userJson);
            } else {
                UserRepository.updateUser(agLoggedInUser.getUserId(), agLoggedInUser.getUserName(), etPassword.getText().toString(), nfcReading, null, userJson);
            }

            loggedInUser = agLoggedInUser;

            // The app check runs after storing, so the record exists even when the app is disabled
            // for the user.
            if (!isObrolioAppExisting(agLoggedInUser)) {
                //if user exists but with app disabled, show alert
                if (isFollowUpCheckComplete) {
                    isFollowUpCheckComplete = false;
                    checkfollowUpUserData();
                }
                msgObrolioAppDisabledForUser();
                return;
            }

            afterIwLoginSuccess();

            // Posted after afterIwLoginSuccess: a missing role is reported here only when the
            // first run already happened; on a first run the role is checked when the completion
            // broadcast arrives.
            new Handler(Looper.getMainLooper()).post(() -> {

                if (!RoleUtils.hasMatchingRole(getLayoutActivity().getAgUser()) &&  StorageHandler.getInstance().getSyncManager().isFirstRunDone(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() NO matching role!");

                    DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxMissingRole"), StringResources.getInstance().getString("@string/$msgBoxMissingRole"));
                }
            });
        } else if (output instanceof SsoUser) { // SSO login task result
            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() output instanceof SsoUser");
            SsoUser enUser = (SsoUser) output;
            // A successful SSO reply is stored with the typed password and NFC id and remembered
            // as lastLoggedUser; when the terms are not accepted and a terms text exists, a
            // pending xyml preference sends the confirmation, otherwise the terms dialog opens.
            if (enUser != null && enUser.getError() != null && !enUser.getError().equals("fail")) {
                Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser correct: " + enUser.getCode());

                String userJson = null;
                try {
                    userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(enUser);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                Preferences.putString("lastLoggedUser", enUser.getUserName());
                if (UserRepository.getUserById(enUser.getUserId().toString()) == null) {
                    UserRepository.insertUser(enUser.getUserId().toString(), enUser.getUserName(), etPassword.getText().toString(), nfcReading, userJson, null);
                } else {
                    UserRepository.updateUser(enUser.getUserId().toString(), enUser.getUserName(), etPassword.getText().toString(), nfcReading, userJson, null);
                }
                if (!enUser.isObrolioGtcAccepted()) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() ObrolioGtc NOT accepted");
                    if (enUser.getObrolioGtc() != null) {
                        if (Preferences.getString("xyml" + enUser.getUserName(), "").equals("pending")) {
                            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() EulaService.sendEulaConfirmation");
                            EulaConfirmation.sendConfirmation(enUser.getUserName(), enUser.getUserId(), enUser.getTicket(), true);
                        } else {
                            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() new EulaDialog");
                            EulaService.INSTANCE.showEulaDialog(enUser, StringResources.getInstance().getString("@string/$msgBoxEulaAccept"), StringResources.getInstance().getString("@string/$msgBoxEulaDecline"));
                        }
                    }
                }
            } else {
                Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser in error: " + enUser.getCode());
                // SSO login was unsuccessful, delete the local user by username or nfc id
                LoginData loginData = new LoginData(etUserName.getText().toString().toLowerCase().trim(), etPassword.getText().toString(), nfcReading);
                if (!loginData.getUsername().equals("")) {
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (SSoUser error): " + loginData.getUsername());
                    UserRepository.deleteUserByUserName(loginData.getUsername());
                } else {
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (SSoUser error): " + StringEncoder.mask(loginData.getNfc()));
                    UserRepository.deleteUserByNfc(loginData.getNfc());
                }
            }
        }
        if (output instanceof SsoUser && !((SsoUser) output).isFollowUp()) { // SSO login task result
            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() output instanceof SsoUser && !((SsoUser) output).isFollowUp()");
            SsoUser enUser = (SsoUser) output;

            if (enUser != null && enUser.getError() != null && !enUser.getError().equals("fail")) {
                Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser correct: " + enUser.getCode());

                String userJson = null;
                try {
                    userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(enUser);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                // For NFC logins with a known username the tag id is stored with the record; the
                // username field then shows the SSO username.
                if (!nfcReading.equals("") && !enUser.getUserName().equals("")) {
                    if (UserRepository.getUserById(enUser.getUserId().toString()) == null) {
                        UserRepository.insertUser(enUser.getUserId().toString(), enUser.getUserName(), null, nfcReading, userJson, null);
                    } else {
                        UserRepository.updateUser(enUser.getUserId().toString(), null, null, nfcReading, userJson, null);
                    }
                }

                etUserName.getEditText().setText(enUser.getUserName());
            }

            // Error codes map to messages: a null code shows the server-down message; 4 means a
            // disabled or deleted account by accStatus, else too many attempts; 3 wrong
            // credentials; 1 user not found; 30 expired password; other codes show nothing. In
            // every case the dialogs and overlay close and the attempt stops.
            if (enUser == null || enUser.getError() == null || enUser.getError().equals("fail")) {
                Logger.log(Logger.LogGroup.CONNECTION, TAG, "1. GnLogin.processFinish() ERROR: (enUser == null || enUser.getError() == null || enUser.getError().equals(fail))");
                try {
                    // if login not successful
                    if (enUser.getCode() == null) {// unknown error
                        Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: UNKNOWN ERROR!");

                        msgBadResponseShowReplicationDown();
                    } else if (enUser.getCode().equals("4")) {//disabled user
                        if (enUser.getAccStatus().equals("DISABLED") || enUser.getAccStatus().equals("DELETED")) {
                            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: DISABLED!");

                            msgDisabledSSoUser();
                        } else {
                            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: TOO MANY LOGIN ATTEMPTS!");

                            msgDisabledSSoUserLoginAttempts();
                        }
                    } else if (enUser.getCode().equals("3")) {
                        Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: WRONG CREDENTIALS!");

                        msgInvalidLoginData();
                    } else if (enUser.getCode().equals("1")) {
                        Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: NOT FOUND!");

                        msgLoginUserNotFound();
                    } else if (enUser.getCode().equals("30")) {
                        Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: PASSWORD EXPIRED!");

                        msgLoginPasswordExpired();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                hideDialog(false);
                stopProgressScreen();
                return;
            }


            // Success continues with the AG login through afterSsoLogin; the following
            // afterIwLoginSuccess call acts only if loginStatus is already true.
            afterSsoLogin(enUser);
            afterIwLoginSuccess();

        } else if (output instanceof SsoUser && ((SsoUser) output).isFollowUp()) {
            // Follow-up branch: the SSO reply refreshes the username field and the session's SSO
            // user, and on success an SsoFollowUpTask fetches the AG user, which arrives in
            // onUserReceived. Code 4 shows the disabled message; 3 and unknown codes show the
            // push-disabled dialog with the code.
            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() output instanceof SsoUser && ((SsoUser) output).isFollowUp()");
            SsoUser ssoUser = (SsoUser) output;
            // The username typed before the reply is kept, because the field is overwritten next
            // and code 1 deletes the record stored under this earlier name.
            String currentUserName = etUserName.getText().toString();
            etUserName.getEditText().setText(ssoUser.getUserName());

            setEnUser(ssoUser);

            if (getEnUser() != null && getEnUser().getError() != null && !getEnUser().getError().equals(SsoUserMapper.ERROR_FAIL_VALUE) &&
                    getEnUser().getUserId() != null && getEnUser().getUserId() != SsoUserMapper.NULL_USER_ID) {
                Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser correct: " + getEnUser().getCode());

                SsoFollowUpTask ssoFollowUpTask = new SsoFollowUpTask(context, this, orientation, getEnUser().getTicket(), true);
                ssoFollowUpTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), ACTIVE_SERVER);
            } else {
                if (getEnUser() != null && getEnUser().getCode() != null && getEnUser().getCode().equals("4")) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: ACCOUNT DISABLED!");
                    msgDisabledSSoUser();
                } else if (getEnUser() != null && getEnUser().getCode() != null && getEnUser().getCode().equals("3")) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: WRONG CREDENTIALS!");
                    Logger.log(Logger.LogGroup.CONNECTION, TAG, "2. GnLogin.processFinish() ERROR: (getEnUser() != null && getEnUser().getCode().equals(3)) == true");
                    msgReplicationPushDisabled(getEnUser().getCode());
                } else if (getEnUser() != null && getEnUser().getCode() != null && getEnUser().getCode().equals("1")) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: NOT FOUND!");
                    msgLoginUserNotFound();

                    // With screens on the stack, the user is sent back to @+id/start.
                    if (((LayoutActivity) StorageHandler.getInstance().getContext()).screenStack.size() > 0) {
                        Logger.log(Logger.LogGroup.INFO, TAG, "user not found, goto: @+id/start");
                        TreeNode event = new TreeNode("gn:act_goLayoutBack", "@+id/start");
                        globalEvent.resolveAction(event, this);
                    }

                    if (UserRepository.getUserByUserName(currentUserName) != null) {
                        Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (CODE_USER_NOT_FOUND): " + currentUserName);

                        UserRepository.deleteUserByUserName(currentUserName);
                    }

                    etPassword.getEditText().setText("");
                } else {
                    Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() SsoUser error: UNKNOWN ERROR!");
                    if(loginStatus){
                        Logger.log(Logger.LogGroup.CONNECTION, TAG, "3. GnLogin.processFinish() ERROR: else");
                    }
                    msgReplicationPushDisabled(getEnUser().getCode());
                }
            }
        } else if (output == null) {
            // Null result: the dialogs close and the server-down message is shown; then, when the
            // activity reports a login view and a usable local user exists, an offline login
            // follows, unless the device is offline and a non-default app's first run is not done.
            Logger.log(Logger.LogGroup.INFO, TAG, "processFinish() output == null");
            hideDialog(false);
            stopProgressScreen();
            // if local user exists, login offline, else show msg Replication down
            msgBadResponseShowReplicationDown();

            LoginData loginData = new LoginData(etUserName.getText().toString().toLowerCase().trim(), etPassword.getText().toString(), nfcReading);
            if (getLayoutActivity().hasLoginView() && checkIfLocalUserExistsAndCanUseApp(loginData)) {
                if (!NetworkUtils.isNetworkConnected() || (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected())) {
                    //  check if it is first launch
                    UserEntity user = UserRepository.getUserByUserName(loginData.getUsername());
                    if (user != null && !StorageHandler.getInstance().getSyncManager().isFirstRunDone(user.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()) && !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                        //at least one login necessary
                        msgAtLeastOneLoginNecessary();
                        stopProgressScreen();
                        return;
                    }
                }
                //host is not available
                offlineStart(loginData, true);
            }
        }
    }

    /**
     * Result of the follow-up fetch. A user with an id takes the lowercased typed username,
     * becomes the static and activity user, is written to the local table, and pull replicators
     * start unless one whose name ends with replicatorPullAllDataContinuous is registered. Either
     * way the follow-up guard is released; a failure shows the push-disabled dialog with code 5.
     */
    @Override
    public void onUserReceived(AgUserAndroid user) {
        Logger.log(Logger.LogGroup.INFO, TAG, "onUserReceived() ENTER");

        if (user != null && user.getUserId() != null) {
            user.setUserName(etUserName.getText().toLowerCase().trim());
            loggedInUser = user;
            getLayoutActivity().setAgUser(user);
            saveIWUserToPrefs();
            isFollowUpCheckComplete = true;

            boolean hasPullReplicator = false;
            // Iterates a copy of the manager's replicator map rather than the map itself.
            Map<String, Replicator> replicators = new HashMap<String, Replicator>(ReplicatorManager.getInstance().getReplicators());
            for (Replicator replicator : replicators.values()) {
                if (replicator.getName().endsWith("replicatorPullAllDataContinuous")) {
                    hasPullReplicator = true;
                    break;
                }
            }
            if (!hasPullReplicator) {
                StorageHandler.getInstance().getSyncManager().startPullReplicators();
            }
        } else {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "4. GnLogin.onUserReceived() ERROR: (user == null || user.getUserId() == null)");
            isFollowUpCheckComplete = true;
            msgReplicationPushDisabled("5");
        }
    }

    /**
     * Broadcast handler. During a first launch it tracks first-run progress and completion,
     * housekeeping, database reset and reindexing; otherwise only reindexing progress and reset
     * completion are handled. Other actions are ignored.
     */
    @Override
    public void newBroadcastIntentArrived(Intent intent) {
        if (isFirstLaunch) {
            switch (intent.getAction()) {
                case "com.obrolio.FIRST_RUN_PROGRESS_CHANGED":
                    // Posted to the view's thread; the bar stops updating once its progress equals
                    // its maximum.
                    post(() -> {
                        if (pDialog != null && pDialog.getProgress() != pDialog.getMax()) {
                            DialogHelper.updateProgressDialog(pDialog, intent.getIntExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED", 0), intent.getIntExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL", 0));
                        }
                    });
                    break;
                case "com.obrolio.FIRST_RUN_REPLICATION_COMPLETE":
                    // First run complete: user tables load, the progress dialog is closed even
                    // with nonzero progress, the form is shown, and with a matching role the same
                    // restore wait and navigation as in afterIwLoginSuccess follow; without one
                    // the missing-role error is shown.
                    StartupUtils.loadUserTables(getLayoutActivity(), StorageHandler.getInstance());

                    hideDialog(true);

                    if (getChildAt(0) != null) getChildAt(0).setVisibility(VISIBLE);
                    if (RoleUtils.hasMatchingRole(getLayoutActivity().getAgUser())) {
                        Logger.log(Logger.LogGroup.INFO, TAG, "newBroadcastIntentArrived() matching role exists");

                        //first perform restore if pending
                        if (Flags.hasRestorePending(getLayoutActivity()))
                            DialogHelper.showRestorationDialog();
                        else {
                            Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 5");
                            Flags.deleteRestoration(getLayoutActivity());
                            Flags.restoreState = false;
                        }
                        new Thread(() -> {
                            while (Flags.restoreState == null) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                if (Flags.restoreState != null && Flags.restoreState) {
                                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore 4");
                                    Flags.startRestore(getLayoutActivity(), this);
                                } else {
                                    Logger.log(Logger.LogGroup.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 6");
                                    Flags.deleteRestoration(getLayoutActivity());

                                    if (Preferences.getString("xyml" + getEnUser().getUserName(), "").equals("declined")) {
                                        Flags.restoreState = null;
                                        return;
                                    }

                                    // no restore pending
                                    Logger.log(Logger.LogGroup.INFO, TAG, "login3 success, goto: " + ArrayUtils.getTagValue(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                    TreeNode event = new TreeNode("gn:act_toLayoutClick", ArrayUtils.getTagValue(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                    globalEvent.resolveAction(event, this);
                                }
                                Flags.restoreState = null;
                            });
                        }).start();
                    } else {
                        Logger.log(Logger.LogGroup.INFO, TAG, "newBroadcastIntentArrived() NO matching role!");
                        DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxMissingRole"), StringResources.getInstance().getString("@string/$msgBoxMissingRole"));
                    }
                    break;
                case "com.obrolio.DB_HOUSEKEEPING_START":
                    // Housekeeping shows a spinner until the stop broadcast; the reset dialog
                    // opened by checkIfResetDatabase closes on DB_RESET_FINISHED.
                    dbHouseKeepingDialog = DialogHelper.createProgressDialog(context, StringResources.getInstance().getString("@string/$msgBoxHousekeeping"), ProgressDialog.STYLE_SPINNER, false, 0, 0);
                    break;
                case "com.obrolio.DB_HOUSEKEEPING_STOP":
                    DialogHelper.dismissProgressDialog(dbHouseKeepingDialog);
                    break;
                case "com.obrolio.DB_RESET_FINISHED":
                    DialogHelper.dismissProgressDialog(dbResetDialog);
                    break;
                case "com.obrolio.DB_REINDEXING_PROGRESS":
                    // Example: totalDocuments 200 stores 200; a later broadcast with -1 passes the
                    // stored 200 as both progress and maximum. The regular update below runs only
                    // while progress differs from the maximum.
                    if (dbReindexingDialog == null) break;
                    if (intent.getIntExtra("totalDocuments", 0) == -1) {
                        DialogHelper.updateProgressDialog(dbReindexingDialog, dbReindexingMax, dbReindexingMax);
                    } else {
                        dbReindexingMax = intent.getIntExtra("totalDocuments", 0);
                    }
                    if (dbReindexingDialog != null && dbReindexingDialog.getProgress() != dbReindexingDialog.getMax()) {
                        DialogHelper.updateProgressDialog(dbReindexingDialog, intent.getIntExtra("currentDocument", 0), intent.getIntExtra("totalDocuments", 0));
                    }
                    break;
                case "com.obrolio.DB_REINDEXING_START":
                    // Each start broadcast within 500 ms pushes the opening of the reindexing
                    // dialog back; see RefreshReindexingDialog.sleep.
                    refreshReindexingDialog.sleep(500);
                    break;
                case "com.obrolio.DB_REINDEXING_IDLE":
                    // Idle closes the dialog and cancels a scheduled reopen.
                    DialogHelper.dismissProgressDialog(dbReindexingDialog);
                    dbReindexingDialog = null;
                    refreshReindexingDialog.removeMessages(0);
                    break;
            }
        } else {
            switch (intent.getAction()) {
                // Outside a first launch progress updates go straight through, without the -1
                // handling.
                case "com.obrolio.DB_REINDEXING_PROGRESS":
                    if (dbReindexingDialog == null) break;
                    DialogHelper.updateProgressDialog(dbReindexingDialog, intent.getIntExtra("currentDocument", 0), intent.getIntExtra("totalDocuments", 0));
                    break;
                case "com.obrolio.DB_RESET_FINISHED":
                    DialogHelper.dismissProgressDialog(dbResetDialog);
                    break;
            }
        }
    }

    /**
     * Handles tagged task results; only CALLBACK_RESET_SSO_PW is handled: code 0 shows the success
     * message and stores the current app id under resPwApp.
     */
    @Override
    public <T> void processFinish(T output, String returnTag) {
        Logger.log(Logger.LogGroup.INFO, TAG, "processFinish()");

        if (returnTag.equals("CALLBACK_RESET_SSO_PW")) {// SSO reset password task result
            if (output instanceof SsoUser && ((SsoUser) output).getCode().equals("0")) {
                Logger.log(Logger.LogGroup.INFO, TAG, "processFinish(): LOGIN RESET PASSWORD SUCCESS");
                DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxResetPasswordSuccess"));
                Preferences.putString("resPwApp", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            }
        }
    }

    public static boolean checkUsernameValidation(EditText userName, ActionResolver globalEvent) {
        boolean validatedSuccessfully = true;

        // display loginName validation errors if any
        if (!userName.hasFocus()) userName.requestFocus();

        RequiredValidator requiredValidator = new RequiredValidator(globalEvent);
        ValidationDefinition requiredValidationDef = new ValidationDefinition();


        requiredValidationDef.setValidationErrorMsg("@string/$msgBoxLoginUserNameValidationRequired");

        if (!requiredValidator.validate(userName, requiredValidationDef)) {
            if (userName.hasFocus())
                userName.setError(StringResources.getInstance().getString(requiredValidationDef.getValidationErrorMsg()));
            return false;
        } else {
            TextValidator textValidator = new TextValidator(globalEvent);
            ValidationDefinition textValidationDef = new ValidationDefinition();

            textValidationDef.setValidationErrorMsg("@string/$msgBoxLoginUserNameValidationEmail");

            HashMap<String, String> textValidationAttributes = new HashMap<>();
            textValidationAttributes.put("inputType", "REGEX");
            // Local part of letters, digits and the listed symbols, then @, then dot-separated
            // labels of 1 to 63 letters, digits or hyphens that neither start nor end with a
            // hyphen.
            textValidationAttributes.put("pattern", "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");


            textValidationAttributes.put("REGEXErrMsg", StringResources.getInstance().getString("@string/$msgBoxLoginUserNameValidationEmail"));

            textValidationDef.setAttributes(textValidationAttributes);

            if (!textValidator.validate(userName, textValidationDef)) {
                if (userName.hasFocus()) {
                    userName.setError(StringResources.getInstance().getString(textValidationDef.getValidationErrorMsg()));
                    userName.setSelection(userName.getText().length());
                }
                return false;
            }
        }
        return validatedSuccessfully;
    }

    public static boolean checkPasswordValidation(final EditText password, ActionResolver globalEvent) {
        return checkPasswordValidation(null, password, globalEvent);
    }

    /**
     * The password only needs a value; focus and error display follow the same rules as the
     * username check.
     */
    public static boolean checkPasswordValidation(final StringResources stringResources, final EditText password, ActionResolver globalEvent) {
        boolean validatedSuccessfully = true;

        if (!password.hasFocus()) password.requestFocus();

        RequiredValidator requiredValidator = new RequiredValidator(globalEvent);
        ValidationDefinition validationDef = new ValidationDefinition();
        validationDef.setValidationErrorMsg("@string/$msgBoxLoginPasswordResetValidationRequired");

        if (!requiredValidator.validate(password, validationDef)) {
            if (password.hasFocus())
                password.setError(StringResources.getInstance().getString(validationDef.getValidationErrorMsg()));
            return false;
        }
        return validatedSuccessfully;
    }

    /**
     * Host check result for a normal login. 200 validates typed credentials again, unless NFC, and
     * starts the SSO login; null or 0 shows the at-least-one-login message only when no usable
     * local user exists; any other code shows the server-down message. Each of those messages also
     * removes the progress overlay.
     */
    @Override
    public void onHostChecked(Integer code) {
        Logger.log(Logger.LogGroup.INFO, TAG, "onHostChecked(): " + code);
        hideDialog(false);

        LoginData loginData = new LoginData(etUserName.getText().toString().toLowerCase().trim(), etPassword.getText().toString(), nfcReading);
        if (code != null && code == 200) {
            if (nfcReading.equals("")) {
                if (!checkUsernameValidation(etUserName.getEditText(), globalEvent) || !checkPasswordValidation(etPassword.getEditText(), globalEvent))
                    return;
            }
            //send to SsoLoginTask
            ssoLogin(loginData);
        } else if (code == null || code == 0) {
            if (!checkIfLocalUserExistsAndCanUseApp(loginData)) {
                msgAtLeastOneLoginNecessary();
                stopProgressScreen();
            }
        } else {
            msgBadResponseShowReplicationDown();
            stopProgressScreen();
        }
    }

    /**
     * Host check result for the follow-up path: 200 starts an SSO login task with two extra true
     * flags, NFC or USERPASS as in ssoLogin, and marks the session online; any other code shows
     * the push-disabled dialog with the code, the text null for a null code.
     */
    @Override
    public void isFollowUpCheck(Integer code) {
        Logger.log(Logger.LogGroup.INFO, TAG, "isFollowUpCheck(): " + code);
        boolean isValidHost = (code != null && code == 200);

        LoginData loginData = new LoginData(etUserName.getText().toString().toLowerCase().trim(), etPassword.getText().toString(), nfcReading);

        if (isValidHost) {
            if (loginData.getNfc().equals("")) {
                Logger.log(Logger.LogGroup.INFO, TAG, "isFollowUpCheck(): execute AsyncSsoLogin USERPASS");
                SsoLoginTask asyncSsoLogin = new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, this, orientation, true, true);
                asyncSsoLogin.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
            } else {
                Logger.log(Logger.LogGroup.INFO, TAG, "isFollowUpCheck(): execute AsyncSsoLogin NFC");
                SsoLoginTask asyncSsoLogin = new SsoLoginTask(SsoLoginTask.LoginType.NFC, this, orientation, true, true);
                asyncSsoLogin.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
            }
            getLayoutActivity().getSession().setIsOfflineLogin(false);
        } else {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "5. isFollowUpCheck ERROR: GnLogin.isFollowUpCheck() | serverResponseCode = " + code);
            msgReplicationPushDisabled(String.valueOf(code));
        }
    }

    /**
     * Starts a host check with its flag set to true, for the follow-up path.
     */
    public void checkfollowUpUserData() {
        Logger.log(Logger.LogGroup.INFO, TAG, "checkfollowUpUserData() ENTER");

        new HostCheckTask(getContext(), this, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), "");
    }

    /**
     * The previous dialog goes through hideDialog first, then a new one replaces pDialog.
     */
    private void showDialog(final String text, final int type, final boolean isCancelable, final int maxSteps, int currentProgress) {
        hideDialog(false);

        pDialog = DialogHelper.createProgressDialog(context, text, type, isCancelable, maxSteps, currentProgress);
    }

    private void showDialog(final String text) {
        showDialog(text, ProgressDialog.STYLE_SPINNER, true, 0, 0);
    }

    /**
     * Dismisses pDialog when forced or when its progress is zero, so a dialog that has advanced,
     * like the first-run one, survives ordinary calls and closes only with refreshedAfterMigration
     * true, as on first-run completion, reindexing refresh or destroy. A null pDialog is handed to
     * DialogHelper as it is.
     */
    private void hideDialog(boolean refreshedAfterMigration) {
        if (pDialog == null || pDialog.getProgress() == 0 || refreshedAfterMigration) {
            DialogHelper.dismissProgressDialog(pDialog);
        }
    }

    // A login in progress goes on while the screen is paused; its dialog closes with the screen.
    @Override
    public void onDestroy() {
        hideDialog(true);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver globalEvent) {
        this.globalEvent = globalEvent;
    }

    /**
     * Keeps the username field's view id once the tag is set.
     */
    @Override
    public void onSetTagComplete(Object w) {
        classID = etUserName.getId();
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public void onAllMethodsInvoked(View w) {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * shows the progress screen and starts the login with the stored credentials
     */
    private void startAutoLogin() {
        // Called from the worker thread in setupWidget, so the work is posted to the main thread:
        // the overlay is added first and loginProcessStart runs in a later main-thread message,
        // after the overlay is in place.
        Logger.log(Logger.LogGroup.INFO, TAG, "startAutoLogin() ENTER");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            displayProgressScreen();
            new Thread(() -> post(this::loginProcessStart)).start();
        });
    }

    /**
     * Hides the form (child 0) and adds a centred looping animation of ten 50 ms frames, a 500 ms
     * cycle; any exception while loading frames stops loading there and the frames added so far
     * are used. start() is posted so it runs after the image view is attached.
     */
    private void displayProgressScreen() {
        Logger.log(Logger.LogGroup.INFO, TAG, "displayProgressScreen() ENTER");

        if (getChildAt(0) != null) getChildAt(0).setVisibility(GONE);

        llProgressHolder = new LinearLayout(context);
        animation = new AnimationDrawable();
        try {
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner1").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner2").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner3").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner4").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner5").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner6").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner7").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner8").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner9").getDrawable(), 50);
            animation.addFrame(StringResources.getInstance().getDrawable("@drawable/spinner10").getDrawable(), 50);
        } catch (Exception ignored) {
        }
        animation.setOneShot(false);

        ImageView spinnerImage = new ImageView(context);
        spinnerImage.setBackgroundDrawable(animation);
        spinnerImage.post(() -> animation.start());

        llProgressHolder.addView(spinnerImage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        llProgressHolder.setGravity(Gravity.CENTER);
        addView(llProgressHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Stops the animation, removes the overlay and shows the form again; without an overlay it
     * does nothing.
     */
    private void stopProgressScreen() {
        Logger.log(Logger.LogGroup.INFO, TAG, "stopProgressScreen() ENTER");

        try {
            if (llProgressHolder != null) {
                animation.stop();
                removeView(llProgressHolder);

                if (getChildAt(0) != null) getChildAt(0).setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives NFC scan events. An unsupported client version ignores the scan and runs the
     * minimum-version check 100 ms later on the main thread; a non-empty tag id clears both fields
     * and starts a login with it.
     */
    class NfcScanListener implements ServiceEventListener {

        @Override
        public void onServiceResult(ServiceEvent event) {
            if (!LauncherVersionCheck.isClientVersionSupported(getLayoutActivity(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LauncherVersionCheck.checkMinimumVersion(getLayoutActivity());
                    }
                }, 100);

                return;
            }

            NfcData data = (NfcData) event.getData();
            if (!data.getTagId().equals("")) {
                etUserName.getEditText().setText("");
                etPassword.getEditText().setText("");
                nfcReading = data.getTagId();
                Logger.log(Logger.LogGroup.ACTION, TAG, "nfc id:" + StringEncoder.mask(nfcReading));
                Logger.log(Logger.LogGroup.INFO, TAG, "NfcScanListener(): loginProcessStart()");
                loginProcessStart();
            }
        }
    }

    /**
     * The service uses reading interval 5, does not repeat, vibrates on a read and is registered
     * with the activity under NFCLOGIN (-1) before it starts.
     */
    private void setupNfcLoginService() {
        nfcService = new NfcService((LayoutActivity) context);
        NfcActions.applyMessages(nfcService);
        nfcService.setReadingInterval(5);
        nfcService.setEnabled(true);
        nfcService.setRepeat(false);
        nfcService.setAlertType(NfcAlertType.VIBRATE);
        nfcService.addEventListener(new NfcScanListener());

        getLayoutActivity().addNfcService(NFCLOGIN, nfcService);
        nfcService.startService();
    }

    /**
     * Replication details arrived: command replication starts once ReplicationService reports
     * ready.
     */
    @Override
    public void onReplicationDetailsRetrieved() {
        Logger.log(Logger.LogGroup.INFO, TAG, "onReplicationDetailsRetrieved() ENTER");

        if (ReplicationService.replicationReady != null) {
            Logger.log(Logger.LogGroup.INFO, TAG, "onReplicationDetailsRetrieved(): initiateCommandsReplication()");
            initiateCommandsReplication();
        }
    }

    /**
     * Decides whether the local databases are reset before login. Offline, or Wi-Fi-only without
     * Wi-Fi, never resets. Without a stored last sync an old fixed timestamp is used; for
     * non-default apps with no logged-in user or no replication key the current time is stored
     * instead. A reset happens when more than 30 days have passed, apps other than the default are
     * installed and PREF_KEY_VIRGIN_LAUNCHER is not virginSuccess.
     */
    private boolean checkIfResetDatabase() {
        Logger.log(Logger.LogGroup.INFO, TAG, "checkIfResetDatabase() ENTER");

        if (!NetworkUtils.isNetworkConnected() || (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected())) {
            return false;
        }
        long lastSyncTimestamp = Preferences.getLong("PREF_KEY_LAST_SYNC", 0L);
        if(lastSyncTimestamp == 0){
            //no last sync stored: use a date that triggers the reset the first time this function is run
            lastSyncTimestamp = 1496275200000L; //01.06.2017
        }
        if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
            if (loggedInUser == null || !Preferences.contains(ReplicationManager.buildPrefKey(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {
                //Initially save current date if app doesn't have last sync date
                lastSyncTimestamp = new Date().getTime();
                Preferences.putLong("PREF_KEY_LAST_SYNC", lastSyncTimestamp);
            }
        }

        // compute time which has passed between last sync and this one
        if (new Date().getTime() > DateUtils.addDays(lastSyncTimestamp, 30)) {
            // Reached when the last sync plus 30 days lies in the past, for example 31 days ago;
            // with no installed apps the timestamp only moves to now.
            if (checkCountOfAppsInstalled() == 0) {
                Logger.log(Logger.LogGroup.DATABASE, TAG, "No apps installed skipping reset database");
                Preferences.putLong("PREF_KEY_LAST_SYNC", new Date().getTime());
                return false;
            } else {
                if (Preferences.contains("PREF_KEY_VIRGIN_LAUNCHER") && Preferences.getString("PREF_KEY_VIRGIN_LAUNCHER", "").equals("virginSuccess")) {
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "No apps installed skipping reset database");
                    Preferences.putLong("PREF_KEY_LAST_SYNC", new Date().getTime());
                    return false;
                }
                dbResetDialog = DialogHelper.createProgressDialog(context, StringResources.getInstance().getString("@string/$msgBoxDbResetProgress"), ProgressDialog.STYLE_SPINNER, false, 0, 0);
                Logger.log(Logger.LogGroup.INFO, TAG, "checkIfResetDatabase(): redeployAppsAndDropDatabaseAndSettings()");
                // A successful redeploy returns true so the caller drops the rest of the login and
                // the dialog stays open until DB_RESET_FINISHED; otherwise the dialog closes and
                // the login goes on.
                if (StorageHandler.getInstance().getCouchManager().redeployAppsAndDropDatabase()) return true;
                DialogHelper.dismissProgressDialog(dbResetDialog);
            }
        }
        return false;
    }

    /**
     * Counts the AG user's applications, except the default app, whose folder exists in the apps
     * directory. Returns 0 when the StorageHandler context is not a LayoutActivity or when any
     * step throws, such as on a null application list.
     */
    public static int checkCountOfAppsInstalled() {
        try {
            if (StorageHandler.getInstance().getContext() instanceof LayoutActivity) {
                int sum = 0;
                for (AgAppAndroid appAndroid : ((LayoutActivity) StorageHandler.getInstance().getContext()).getAgUser().getApplications()) {
                    if (!appAndroid.getName().equals("$defaultApp")
                            && AppFiles.INSTANCE.getAppsDirectory().resolveFolder(appAndroid.getName()).exists()) {
                        sum++;
                    }
                }
                return sum;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Warns about a trial ending soon. Without a given SSO user it reads the stored one by
     * username, then by NFC id. It sends an asynchronous GET to the SSO user.json endpoint with
     * the ticket as Authorization; on 200 an active trial customer whose trial ends within the
     * next five days, or has already ended, gets a non-cancelable dialog.
     */
    private void trialExpirationCheck(SsoUser user, final LoginData loginData) {
        if(user == null){
            try {
                UserEntity existingUserEntity = UserRepository.getUserByUserName(loginData.getUsername());
                if (existingUserEntity == null) {
                    existingUserEntity = UserRepository.getUserByNfc(nfcReading);
                    if (existingUserEntity == null) {
                        return;
                    }
                }
                user = ObrolioLauncherApplication.objectMapper.readValue(existingUserEntity.getSsoUserJson(), SsoUser.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (user == null) return;
        HttpUrl url = HttpUrl.parse(ServerEndpoints.getSsoUrl("user.json"));
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", user.getTicket())
                .url(url)
                .build();

        Logger.log(Logger.LogGroup.CONNECTION, TAG, "auth confirming user with sso");
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "auth user confirmation fail: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs on the HTTP client's callback thread, so the dialog is built in a
                // main-thread post; failures are only logged and other status codes ignored.
                if (response.code() == 200) {
                    try {
                        String body = response.body().string();
                        TrialUser tu = ObrolioLauncherApplication.objectMapper.readValue(body, TrialUser.class);
                        if (tu.getTrialCustomer() != null && tu.getTrialCustomer() && tu.getAccountStatus() != null && tu.getAccountStatus().equals("ACTIVE") && new Date(DateUtils.addDays(System.currentTimeMillis(), 5)).after(tu.getTrialEnd())) {
                            // Locale en formats the end date month first, any other locale day
                            // first.
                            String dateFormatJava = (Preferences.getString("PREF_KEY_LOCALE", "en").equals("en") ? "MM.dd.yyyy" : "dd.MM.yyyy");
                            String date = DateUtils.formatDate(tu.getTrialEnd().getTime(), dateFormatJava, null, null);
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder d2 = new AlertDialog.Builder(context);
                                    TextView tv = new TextView(context);
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                    int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                                    tv.setPadding(p, 0, p, 0);
                                    tv.setTextColor(0xFFFFFFFF);
                                    String valueOk = StringResources.getInstance().getString("@string/$msgBoxErrorDialogOk");
                                    // Falls back to the app's own OK string when the resource
                                    // lookup returns the unresolved key.
                                    if (StringResources.getInstance().getString("@string/$msgBoxErrorDialogOk").startsWith("@string/")) {
                                        valueOk = context.getString(R.string.msgBoxErrorDialogOk);
                                    }
                                    String value = String.format(StringResources.getInstance().getString("@string/$msgBoxTrialExpirationContent"), date);
                                    SpannableString s = new SpannableString(Html.fromHtml(value));
                                    ClickableSpan clickableSpan = new ClickableSpan() {
                                        @Override
                                        public void onClick(View view) {
                                            // call the phone number covered by this span
                                            Spanned text = (Spanned) ((TextView) view).getText();
                                            // Dials the text covered by the span, found from the
                                            // span bounds in the clicked view.
                                            int start = text.getSpanStart(this);
                                            int end = text.getSpanEnd(this);
                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts(
                                                    "tel", s.subSequence(start, end).toString(), null));
                                            getLayoutActivity().startActivity(intent);
                                        }
                                    };
                                    try {
                                        // Span bounds come from two string resources; a
                                        // non-numeric or out-of-range value puts the span on the
                                        // first character instead.
                                        s.setSpan(clickableSpan, Integer.valueOf(StringResources.getInstance().getString("@string/$msgBoxTrialExpirationPhoneSpanStart")), Integer.valueOf(StringResources.getInstance().getString("@string/$msgBoxTrialExpirationPhoneSpanEnd")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } catch (IndexOutOfBoundsException | NumberFormatException indexOutOfBoundsException) {
                                        s.setSpan(clickableSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Trial expiration phone spans are out of bounds, fix in strings.xml");
                                        indexOutOfBoundsException.printStackTrace();
                                    }
                                    // E-mail addresses become links too; LinkMovementMethod makes
                                    // both kinds clickable.
                                    Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
                                    tv.setText(s);
                                    tv.setLinkTextColor(Color.parseColor("#12b9ff"));
                                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                                    d2.setCancelable(false)
                                            .setPositiveButton(valueOk, (dialog, which) -> {
                                                try {
                                                    dialog.cancel();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            });
                                    d2.setView(tv);

                                    String title = StringResources.getInstance().getString("@string/$msgBoxTrialExpirationTitle");
                                    if (title != null) {
                                        d2.setTitle(title);
                                    }

                                    Drawable statusIcon = StorageHandler.getInstance().getContext().getResources().getDrawable(R.drawable.indicator_input_error);
                                    if (statusIcon != null)
                                        d2.setIcon(statusIcon);
                                    AlertDialog alertDialog = d2.create();
                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Main-thread handler that opens the reindexing dialog after a delay; message 0 is the only
     * one used.
     */
    class RefreshReindexingDialog extends Handler {
        RefreshReindexingDialog() {
            super(Looper.getMainLooper());
        }

        /**
         * Forces the login progress dialog closed, then creates the reindexing dialog unless one
         * exists.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                hideDialog(true);
                if (dbReindexingDialog == null) {
                    dbReindexingDialog = DialogHelper.createProgressDialog(context, StringResources.getInstance().getString("@string/$msgBoxDatabaseIndexingMessage"), ProgressDialog.STYLE_HORIZONTAL, false, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces any pending message 0, so only the last call within the delay fires. Example:
         * calls at 0 ms and 300 ms with a 500 ms delay open the dialog once, at 800 ms.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * Closes the push-disabled dialog only while it is showing, then drops the reference; errors
     * are printed.
     */
    public void dismissPushDisabledDialog() {
        try {
            if (pushDisabledDialog != null && pushDisabledDialog.isShowing()) {
                pushDisabledDialog.dismiss();
                pushDisabledDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
