/*
 * Drives a sign-up flow across three screens built at runtime from XML layout files: a chooser, an
 * email form and a success screen. Chooser buttons start Facebook or Google sign-in or open the
 * email form, and each route posts a JSON sign-up request with OkHttp. A 200 reply is mapped to a
 * login status; on success, server tables are generated on a new thread while the success screen
 * is posted to the main thread. Screens are swapped with setContentView and tracked by currentView
 * plus a back stack. The lockUi/unlockUi pair and signingIn block the back key while network work
 * or the success screen is active.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.LoginStatus;
import com.obrolio.entities.LoginStatusWrapper;
import com.obrolio.entities.SignUpUser;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NetworkUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.SdkCheck;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.internal.GnAppManagerAdapter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stays a single activity and replaces its content view for each screen instead of starting new
 * activities, so onBackPressed has to rebuild back navigation from backStack.
 */
public class SignUpActivity extends Activity {
    /**
     * Fully qualified class name, passed as the tag to every Logger call in this class.
     */
    private static final String TAG = SignUpActivity.class.getName();
    /**
     * Content type for the JSON bodies sent by both signUpWithSso and signUpWithCredentials.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * onActivityResult matches this code to pick out the Google sign-in result. Facebook results
     * are forwarded to callbackManager whatever their code.
     */
    private final int GOOGLE_SIGN_IN_REQUEST_CODE = 7872;

    /**
     * The view most recently shown by a screen change. Moving forward pushes it onto backStack so
     * onBackPressed can show it again.
     */
    private View currentView = null;
    /**
     * Screens that back navigation can return to. When it is empty the chooser is showing, and
     * back leaves the activity.
     */
    private Stack<View> backStack;

    /**
     * Read from the launching intent's "appId" extra and may be null. Passed to
     * SdkCheck.setupLauncher, checked for null before the external app is launched on Continue,
     * and sent as EXTRA_TEXT.
     */
    private String appId = null;

    /**
     * Created fresh on each Google button press. signUpWithSso uses it only on the "gauth" path,
     * which is reached only after that press, to sign out when the server reports an existing
     * user.
     */
    GoogleSignInClient googleSignInClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        // onCreate always rebuilds the chooser and a new, empty back stack. Pinning portrait keeps
        // a rotation from recreating the activity and dropping the user back to the first screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );


        // The background comes from the default app's resources rather than the current app's. A
        // null lookup leaves the window background unchanged.
        GnDrawable backgroundDrawable = StringResources.getInstance().getDrawable(new ObrolioApp("$defaultApp"), "@drawable/background");
        if (backgroundDrawable != null) {
            getWindow().setBackgroundDrawable(backgroundDrawable.getDrawable());
        }
        // Must exist before any screen is built, because onEmailSignUpClick and both success
        // callbacks push onto it.
        backStack = new Stack<>();

        // Read before initVirginLauncher, which passes appId on to SdkCheck.setupLauncher.
        SignUpActivity.this.appId = getIntent().getStringExtra("appId");

        // Must run before the preference below is written. initVirginLauncher checks that the key
        // is absent, so writing it first would stop setupLauncher from ever running.
        initVirginLauncher();

        // Only the key's presence is tested, through Preferences.contains; the stored value is
        // never read in this class.
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");

        loadFirstScreen();


    }

    /**
     * Sets up the launcher only on the first run, meaning the SDK reports no launcher set and
     * PREF_KEY_VIRGIN_LAUNCHER has never been written. onCreate writes that key right after this
     * call, so later launches skip the setup.
     */
    private void initVirginLauncher() {

        if(!SdkCheck.isLauncherSet()) {

            if (!Preferences.contains("PREF_KEY_VIRGIN_LAUNCHER")) {

                SdkCheck.setupLauncher(appId);



            }
        }

    }

    /**
     * Builds the chooser, shows it and records it as currentView, so that onEmailSignUpClick has
     * the chooser to push onto the back stack.
     */
    private void loadFirstScreen(){
        long SignUpfirstScreenstarttime = System.currentTimeMillis();
        View mainView = buildFirstScreen();
        setContentView(mainView);
        long SignUpfirstScreenendtime = System.currentTimeMillis();
        // The elapsed milliseconds are divided by 1000.0 to log seconds as a double under the
        // SPEED group; for example, 1234 ms logs as 1.234. Every other SPEED log in this class
        // uses the same conversion.
        Logger.log(LogGroup.SPEED, TAG, "signup_LoadFirstScreen END: "+((double)(SignUpfirstScreenendtime-SignUpfirstScreenstarttime))/1000.0);
        currentView = mainView;
    }

    /**
     * Returns null, with no listeners bound, when the root directory is missing, the layout file
     * is in neither the root nor the default app directory, the XML lookup returns null, or the
     * parser returns null. Otherwise it binds the chooser widgets to fields and wires their
     * clicks.
     */
    private View buildFirstScreen() {
        View ret = null;

        AppDirectory dir = AppFiles.INSTANCE.getRootDirectory();
        String license = null;

        // The file must exist in the root directory or the default app's directory. Unlike the
        // email and success builders, this one has no readFile fallback when getLayoutXml returns
        // null.
        if (dir.exists() && (dir.resolveChild("widget_en_signup.xml").exists() || AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("widget_en_signup.xml").exists())) {
            license = StringResources.getInstance().getLayoutXml("widget_en_signup.xml");
            if (license != null) {

                ViewUtils.validateXml(license);

                LayoutParser parser = new LayoutParser(this, "$defaultApp");
                ret = parser.parse("widget_en_signup.xml", license);

                //Get all the views and map with id from xml

                if (ret != null) {
                    // getIds maps each XML id name to a generated view id. Each collected view's
                    // tag holds its "android:id" string. For example, the tag
                    // "@+id/btnSignUpEmail" is stripped to "btnSignUpEmail", looked up in ids, and
                    // the view found by findViewById is assigned to emailButton.
                    Hashtable<String, Integer> ids = parser.getIds();
                    ArrayList<View> theViews = new ArrayList<>();
                    // The cast requires the layout's root to be a ViewGroup; any other root type
                    // throws ClassCastException here.
                    theViews = ViewUtils.collectViews((ViewGroup) ret, theViews);

                    for (View view : theViews) {
                        if (view.getTag() != null && ArrayUtils.hasTagKey("android:id", view.getTag())) {
                            String id = ArrayUtils.getTagValue("android:id", view.getTag());
                            id = id.replace("@+id/", "");
                            if (ids.containsKey(id)) {
                                int viewID = ids.get(id);
                                View viewTmp = ret.findViewById(viewID);

                                if (viewTmp != null) {
                                    // Ids not listed below are ignored. Each cast assumes the
                                    // layout declares the matching Gn widget type for that id; a
                                    // different type throws ClassCastException.
                                    switch (id) {

                                        case "btnSignUpFacebook":
                                            facebookButton = (GnButton) viewTmp;
                                            facebookButton.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                                            break;
                                        case "btnSignUpEmail":
                                            emailButton = (GnButton) viewTmp;
                                            emailButton.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                                            break;
                                        case "btnSignUpGoogle":
                                            googleButton = (GnButton) viewTmp;
                                            googleButton.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                                            break;
                                        case "btnSignUpCancel":
                                            cancelButton = (GnButton) viewTmp;
                                            // Values are in pixels: 80 on the left and right, 20
                                            // on the top and bottom.
                                            cancelButton.setPadding(80,20,80,20);
                                            break;
                                        case "imgSignUpFacebook":
                                            facebookImage = (GnImageView) viewTmp;
                                            break;
                                        case "imgSignUpEmail":
                                            emailImage = (GnImageView) viewTmp;
                                            break;
                                        case "imgSignUpGoogle":
                                            googleImage = (GnImageView) viewTmp;
                                            break;
                                        case "imgSignUpObrolioSite":
                                            GnImageView imageView = (GnImageView) viewTmp;
                                            imageView.setScaleType(ImageView.ScaleType.FIT_END);
                                            // This image keeps no field reference. Its listener
                                            // opens the site link directly and is not disabled by
                                            // lockUi.
                                            imageView.setOnClickListener(v -> onObrolioSiteClick(v));
                                            break;
                                        case "imgSignUpAppIcon":
                                            appIconImage = (GnImageView) viewTmp;
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    // The icon comes from the current app's resources, not the default app's. The
                    // chained getDrawable requires that lookup to return a non-null GnDrawable.
                    if (appIconImage != null) {
                        Drawable image = StringResources.getInstance().getDrawable( ObrolioLauncherApplication.getInstance().getObrolioApp(), "@drawable/appIcon").getDrawable();

                        appIconImage .setImageDrawable(image);
                    }

                    if (cancelButton != null){
                        GnDrawable defaultDrawable = StringResources.getInstance().getDrawable(new ObrolioApp("$defaultApp"), "@drawable/buttonHalf");
                        GnDrawable pressedDrawable = StringResources.getInstance().getDrawable(new ObrolioApp("$defaultApp"), "@drawable/buttonHalfPressed");
                        // A StateListDrawable uses the first state set that matches, in the order
                        // added. A pressed button gets the pressed image, a disabled one gets the
                        // default image, and the empty set matches every other state as the
                        // fallback.
                        StateListDrawable bg = new StateListDrawable();
                        bg.addState(new int[]{android.R.attr.state_pressed},pressedDrawable.getDrawable());
                        bg.addState(new int []{-android.R.attr.state_enabled}, defaultDrawable.getDrawable());
                        bg.addState(new int []{}, defaultDrawable.getDrawable());

                        cancelButton.setBackground(bg);
                    }

                    if (facebookButton != null) {
                        facebookButton.setOnClickListener(v -> onFacebookClick(v));
                    }
                    if (facebookImage != null) {
                        // Tapping the icon runs the Facebook button's own listener, so both
                        // targets share one code path.
                        facebookImage.setOnClickListener(v -> triggerButtonClick(facebookButton, v));
                    }

                    if (googleButton != null) {
                        googleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The network check comes before any sign-in work, so no client is
                                // created and the UI is not locked when offline.
                                if (!isNetworkAvailable()) {
                                    DialogHelper.showErrorDialogInContext(SignUpActivity.this, StringResources.getInstance().getString("@string/$msgBoxAnActiveInternetConnectionRequired"), false);
                                    return;
                                }
                                GoogleSignIn.getLastSignedInAccount(SignUpActivity.this);

                                // Requests a server auth code and the email address.
                                // handleGoogleSignInResult sends the auth code, not an id token,
                                // to the server.
                                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestServerAuthCode("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                                        .requestEmail()
                                        .build();
                                googleSignInClient = GoogleSignIn.getClient(SignUpActivity.this, gso);

                                // Start the Google Sign In activity

                                Intent googleSignInIntent = googleSignInClient.getSignInIntent();
                                // Buttons are disabled while the Google UI is open. Each failure
                                // path in handleGoogleSignInResult and signUpWithSso calls
                                // unlockUi, and success unlocks after the success screen is shown.
                                lockUi();


                                // The result comes back through onActivityResult, which matches
                                // GOOGLE_SIGN_IN_REQUEST_CODE and hands the task to
                                // handleGoogleSignInResult.
                                startActivityForResult(googleSignInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
                            }
                        });
                    }
                    if (googleImage != null) {
                        googleImage.setOnClickListener(v -> triggerButtonClickAlt(googleButton, v));
                    }
                    if (emailButton != null) {
                        emailButton.setOnClickListener(v -> onEmailSignUpClick(v));
                    }
                    if (emailImage != null) {
                        emailImage.setOnClickListener(v -> triggerButtonClickOther(emailButton, v));
                    }

                    if (cancelButton != null) {
                        cancelButton.setOnClickListener(v -> onCancelClick(v));
                    }


                }
            }
        }

        return ret;
    }

    /**
     * Opens the site URL read from string resources in whatever app handles ACTION_VIEW. When no
     * activity can take it, the exception is printed and the screen stays as it is.
     */
    private void onObrolioSiteClick(View view) {
        StringResources.getInstance();
        Uri uri = Uri.parse(StringResources.getInstance().getString("@string/$imgSignUpObrolioSite")); // missing 'http://' finds no activity: logged, not opened
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooser widgets bound by buildFirstScreen. Each stays null when the layout lacks its id,
     * which is why every use is null-checked.
     */
    GnButton facebookButton = null;
    GnButton googleButton = null;
    GnButton emailButton = null;
    GnButton cancelButton = null;
    GnImageView facebookImage = null;
    GnImageView googleImage = null;
    GnImageView emailImage = null;
    GnImageView appIconImage = null;

    /**
     * Checks the network, initializes the Facebook SDK and registers a callback on one lazily
     * created CallbackManager, then locks the UI and starts login with email and public_profile
     * permissions. onActivityResult forwards the login result to callbackManager, which calls
     * onSuccess, onCancel or onError.
     */
    private void onFacebookClick(View view) {
        if (!isNetworkAvailable()) {
            DialogHelper.showErrorDialogInContext(SignUpActivity.this, StringResources.getInstance().getString("@string/$msgBoxAnActiveInternetConnectionRequired"), false);
            return;
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        if (callbackManager == null) {
            // Created once and reused on later presses. onActivityResult also treats a non-null
            // manager as the sign that a Facebook flow may be running.
            callbackManager = CallbackManager.Factory.create();
        }

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Logger.log(LogGroup.CONNECTION, TAG, "Fbook success");
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // The token is taken from the SDK's current access token and sent as the "fauth"
                // credential.
                String authToken = accessToken.getToken();

                // The UI stays locked here. signUpWithSso unlocks it on failure, and its success
                // screen unlocks it after the screen is shown.
                signUpWithSso("fauth", authToken);
            }

            @Override
            public void onCancel() {

                unlockUi();
                Logger.log(LogGroup.CONNECTION, TAG, "Fbook cancel");

            }

            @Override
            public void onError(FacebookException error) {
                unlockUi();
                Logger.log(LogGroup.CONNECTION, TAG, "Fbook error: " + error.getMessage());
            }
        });
        // The lock must be set before login starts, because onCancel and onError unlock it and may
        // otherwise be the only path back to working buttons.
        lockUi();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    /**
     * callOnClick runs only the button's attached listener. The view argument is unused, and
     * triggerButtonClickAlt and triggerButtonClickOther below do the same for the Google and email
     * icons.
     */
    private static void triggerButtonClick(GnButton b, View view) {
        b.callOnClick();
    }
    private static void triggerButtonClickAlt(GnButton b, View view) {
        b.callOnClick();
    }

    /**
     * Shows the email form and records it as currentView. The chooser is pushed after the swap, so
     * back pops it and shows the chooser again.
     */
    private void onEmailSignUpClick(View view) {
        long SignUpEmailscreenstarttime = System.currentTimeMillis();
        View mainView = buildEmailScreen();
        setContentView(mainView);
        long SignUpEmailscreenendtime = System.currentTimeMillis();
        Logger.log(LogGroup.SPEED, TAG, "signup_SignupEmailScreen END: "+((double)(SignUpEmailscreenendtime-SignUpEmailscreenstarttime))/1000.0);

        backStack.push(currentView);
        currentView = mainView;
    }

    private static void triggerButtonClickOther(GnButton b, View view) {
        b.callOnClick();
    }

    /**
     * Finishes first. Unless the launching intent set comingFromLoginScreen to true, it then
     * restarts this package's launch activity as the root of a fresh task, passing the current app
     * id in EXTRA_TEXT. When coming from the login screen, finishing alone returns the user there.
     */
    private void onCancelClick(View view) {
        finish();
        if(!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
            Intent i = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
            i.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            startActivity(i);

        }
    }

    /**
     * signingIn becomes true as soon as buildSuccessScreen runs and is cleared only by Continue.
     * uiLocked follows lockUi and unlockUi. onBackPressed ignores back while either flag is set.
     */
    boolean signingIn = false;
    boolean uiLocked = false;
    /**
     * Called from the main thread and from OkHttp callback threads, so the widget changes are
     * posted to the main looper. The flag, however, is set right away on the calling thread, so it
     * can change before the buttons do.
     */
    private void lockUi() {
        new Handler(getMainLooper()).post(() -> disableButtons());
        uiLocked = true;
    }

    /**
     * Covers the eight chooser widgets only. The email form's confirm button is disabled and
     * re-enabled separately by attemptEmailSignUp and the signUpWithCredentials callbacks.
     */
    private void disableButtons() {
        if (facebookButton != null) facebookButton.setEnabled(false);
        if (googleButton != null) googleButton.setEnabled(false);
        if (emailButton != null) emailButton.setEnabled(false);
        if (cancelButton != null) cancelButton.setEnabled(false);
        if (facebookImage != null) facebookImage.setEnabled(false);
        if (googleImage != null) googleImage.setEnabled(false);
        if (emailImage != null) emailImage.setEnabled(false);
        if (appIconImage != null) appIconImage.setEnabled(false);
    }

    private void unlockUi() {
        new Handler(getMainLooper()).post(() -> enableButtons());
        uiLocked = false;
    }

    private void enableButtons() {
        if (facebookButton != null) facebookButton.setEnabled(true);
        if (googleButton != null) googleButton.setEnabled(true);
        if (emailButton != null) emailButton.setEnabled(true);
        if (cancelButton != null) cancelButton.setEnabled(true);
        if (facebookImage != null) facebookImage.setEnabled(true);
        if (googleImage != null) googleImage.setEnabled(true);
        if (emailImage != null) emailImage.setEnabled(true);
        if (appIconImage != null) appIconImage.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivate in onPause, so each resume is matched by one pause on the
        // application singleton.
        ObrolioLauncherApplication.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ObrolioLauncherApplication.deactivate();
    }

    /**
     * Builds the email form and binds its widgets to locals rather than fields, so each listener
     * captures its own references. Returns null under the same conditions as buildFirstScreen,
     * except that a null getLayoutXml result falls back to reading the file directly.
     */
    private View buildEmailScreen() {
        View ret = null;
        // The "initial" label is shown while the password is masked and the "hide" label while it
        // is visible. Both are read once and captured by the toggle listeners.
        String showPasswordInitialText = StringResources.getInstance().getString("@string/$defaultApp/$signUpEmailShowHidePasswordInitialShow");
        String showPasswordActiveText = StringResources.getInstance().getString("@string/$defaultApp/$signUpEmailShowHidePasswordHide");
        AppDirectory dir = AppFiles.INSTANCE.getRootDirectory();
        String license = null;

        if (dir.exists() && (dir.resolveChild("widget_en_signup_email.xml").exists() || AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("widget_en_signup_email.xml").exists())) {
            license = StringResources.getInstance().getLayoutXml("widget_en_signup_email.xml");
            // The fallback reads the layout file directly from the default app's directory when
            // the string resources have no copy of it.
            if (license == null) {
                license = DatabaseInitializer.instance.readFile(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("widget_en_signup_email.xml"));
            }
            if (license != null) {

                ViewUtils.validateXml(license);

                LayoutParser parser = new LayoutParser(this, "$defaultApp");
                ret = parser.parse("widget_en_signup_email.xml", license);

                //Get all the views and map with id from xml

                if (ret != null) {
                    Hashtable<String, Integer> ids = parser.getIds();
                    ArrayList<View> theViews = new ArrayList<>();
                    theViews = ViewUtils.collectViews((ViewGroup) ret, theViews);

                    GnButton confirmButton = null;
                    GnTextView showHidePasswordTextView = null, showHidePasswordRepeatTextView = null;
                    GnEditText password = null, repeatPassword = null;
                    GnCheckBox eula = null;
                    GnEditText userName = null;
                    for (View view : theViews) {
                        if (view.getTag() != null && ArrayUtils.hasTagKey("android:id", view.getTag())) {
                            String id = ArrayUtils.getTagValue("android:id", view.getTag());
                            id = id.replace("@+id/", "");
                            if (ids.containsKey(id)) {
                                int viewID = ids.get(id);
                                View viewTmp = ret.findViewById(viewID);

                                if (viewTmp != null) {
                                    switch (id) {
                                        case "etSignUpEmailUserName":
                                            userName = (GnEditText) viewTmp;
                                            break;
                                        case "etSignUpEmailPassword":
                                            password = (GnEditText) viewTmp;
                                            // Masked from the start, so the first toggle click
                                            // finds a non-null transformation and reveals the
                                            // text.
                                            password.getEditText().setTransformationMethod(new PasswordTransformationMethod());
                                            break;
                                        case "etSignUpEmailPasswordRepeat":
                                            repeatPassword = (GnEditText) viewTmp;
                                            repeatPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());
                                            break;
                                        case "cbSignUpEmailEula":
                                            eula = (GnCheckBox) viewTmp;
                                            break;
                                        case "btnSignUpEmailConfirm":
                                            confirmButton = (GnButton) viewTmp;
                                            break;
                                        case "tvSignUpEmailShowHidePassword":
                                            showHidePasswordTextView = (GnTextView) viewTmp;
                                            break;
                                        case "tvSignUpEmailShowHidePasswordRepeat":
                                            showHidePasswordRepeatTextView = (GnTextView) viewTmp;
                                            break;
                                        case "imgSignUpEmailObrolioSite":
                                            GnImageView imageView = (GnImageView) viewTmp;
                                            imageView.setScaleType(ImageView.ScaleType.FIT_END);
                                            imageView.setOnClickListener(v -> onEmailObrolioSiteClick(v));
                                            break;

                                        case "tvSignUpEmailPrivacyPolicyLink":

                                            GnTextView privacyPolicy = (GnTextView) viewTmp;

                                            // Setting the link color to the current text color
                                            // keeps the clickable text looking the same as before
                                            // the span was added.
                                            privacyPolicy.setLinkTextColor(privacyPolicy.getCurrentTextColor());

                                            SpannableString ss = new SpannableString(privacyPolicy.getText());

                                            // Any exception while opening the link, including when
                                            // no activity can handle it, is caught and printed,
                                            // leaving the user on the form.
                                            ClickableSpan privacyPolicyClick = new ClickableSpan() {
                                                @Override
                                                public void onClick(View v) {

                                                    try
                                                    {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse(StringResources.getInstance().getString("@string/$signUpEmailPrivacyPolicyLink")));
                                                        startActivity(intent);


                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }


                                                }
                                            };
                                            try {
                                                // The span covers the whole text, from 0 to its
                                                // length. ss was built from that same text, so the
                                                // range fits unless the text changes in between; an
                                                // IndexOutOfBoundsException is printed and the text
                                                // is still set without a span.
                                                ss.setSpan(privacyPolicyClick,0,privacyPolicy.getText().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            } catch (IndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }

                                            privacyPolicy.setText(ss);
                                            // ClickableSpan receives taps only when the TextView
                                            // uses a LinkMovementMethod.
                                            privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());


                                            break;
                                    }
                                }
                            }
                        }
                    }

                    if (password != null && showHidePasswordTextView != null) {
                        // The locals are reassigned inside the loop, so lambdas can only capture
                        // these final copies.
                        GnTextView finalShowHidePasswordTextView = showHidePasswordTextView;
                        GnEditText finalPassword = password;
                        showHidePasswordTextView.setOnClickListener(v -> onPasswordToggleClick(finalShowHidePasswordTextView, finalPassword, showPasswordInitialText, showPasswordActiveText, v));
                    }
                    if (repeatPassword != null && showHidePasswordRepeatTextView != null) {
                        GnTextView finalShowHidePasswordRepeatTextView = showHidePasswordRepeatTextView;
                        GnEditText finalRepeatPassword = repeatPassword;
                        showHidePasswordRepeatTextView.setOnClickListener( v -> onRepeatToggleClick(finalShowHidePasswordRepeatTextView, finalRepeatPassword, showPasswordInitialText, showPasswordActiveText, v));
                    }

                    // Captures whichever widgets the loop found; any of them may be null if the
                    // layout lacks its id.
                    if (confirmButton != null) {
                        GnEditText finalUserName = userName;
                        GnEditText finalPassword = password;
                        GnEditText finalRepeatPassword = repeatPassword;
                        GnCheckBox finalEula = eula;
                        GnButton finalConfirmButton = confirmButton;
                        confirmButton.setOnClickListener(v -> attemptEmailSignUp(finalUserName,finalPassword,finalRepeatPassword,finalEula, finalConfirmButton, v));
                    }
                }
            }
        }

        return ret;
    }

    private void onEmailObrolioSiteClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringResources.getInstance().getString("@string/$imgSignUpObrolioSite"))); // missing 'http://' finds no activity: logged, not opened
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to togglePasswordVisibility for the first password field; the clicked view is
     * unused. onRepeatToggleClick does the same for the repeat field.
     */
    private void onPasswordToggleClick(GnTextView showHidePasswordTextView, GnEditText password, String showPasswordInitialText, String showPasswordActiveText, View v) {
        togglePasswordVisibility(showHidePasswordTextView, password, showPasswordInitialText, showPasswordActiveText);
    }

    private void onRepeatToggleClick(GnTextView showHidePasswordRepeatTextView, GnEditText repeatPassword, String showPasswordInitialText, String showPasswordActiveText, View v) {
        togglePasswordVisibility(showHidePasswordRepeatTextView, repeatPassword, showPasswordInitialText, showPasswordActiveText);
    }

    /**
     * Checks in a fixed order: network, username, password, matching repeat, then EULA. The first
     * failing check stops the attempt. On success it hides the keyboard, disables the confirm
     * button against a second submission, stamps the start time and sends the credentials.
     */
    private void attemptEmailSignUp( GnEditText userName, GnEditText password, GnEditText repeatPassword, GnCheckBox eula, GnButton confirmButton, View v ) {
        if (!isNetworkAvailable()) {
            DialogHelper.showErrorDialogInContext(SignUpActivity.this, StringResources.getInstance().getString("@string/$msgBoxAnActiveInternetConnectionRequired"), false);
            return;
        }
        if (!GnLogin.checkUsernameValidation(userName.getEditText(), ActionResolver.getInstance()))
            return;

        if (!GnLogin.checkPasswordValidation(password.getEditText(), ActionResolver.getInstance()))
            return;

        // The repeat field is passed first, so focus and the mismatch error land on it rather than
        // on the original password.
        if (!validatePasswordsMatch(repeatPassword, password))
            return;

        // A missing checkbox counts as not accepted, so a layout without one can never submit.
        if(eula == null || !eula.isChecked()) {
            String errorMessage = StringResources.getInstance().getString("@string/$defaultApp/$msgBoxSignUpEmailAcceptEulaValidation");
            DialogHelper.showErrorDialogInContext(this, errorMessage, false);
            return;
        }

        hideKeyboard(password.getEditText());
        // Re-enabled from a main-thread post in every outcome of signUpWithCredentials: network
        // failure, bad status, unreadable body, existing user, server error or success.
        confirmButton.setEnabled(false);

        // Read by the success callback to log the duration of the whole sign-up, from the tap to
        // the success screen.
        signUpStartTimeMillis = System.currentTimeMillis();
        signUpWithCredentials("signup.json", userName.getEditText().getText().toString(), password.getEditText().getText().toString(), confirmButton);
    }

    private void hideKeyboard(View v)
    {
        // The input method service is obtained through the context held by StorageHandler, not
        // through this activity. The two calls below differ only in their flag value.
        InputMethodManager in = (InputMethodManager) StorageHandler.getInstance().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 1);

    }

    /**
     * A null transformation means the text is shown in clear. That case masks it again and shows
     * the "initial" label; otherwise the mask is removed and the "active" label is shown.
     */
    private void togglePasswordVisibility(GnTextView showHidePasswordTextView, GnEditText password, String showPasswordInitialText, String showPasswordActiveText) {
        if(password.getEditText().getTransformationMethod() == null){
            showHidePasswordTextView.setText(showPasswordInitialText);
            password.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        } else {
            showHidePasswordTextView.setText(showPasswordActiveText);
            password.getEditText().setTransformationMethod(null);
        }

        // Puts the cursor at the end of the text after the transformation changes; with 8
        // characters, the selection becomes 8.
        password.getEditText().setSelection(password.getEditText().getText().length());
    }

    /**
     * Null until the first Facebook press, so onActivityResult skips forwarding when no Facebook
     * login has started.
     */
    CallbackManager callbackManager = null;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Stamped on every result. handleGoogleSignInResult logs the time from here to the start
        // of the server call.
        resultTimeMillis = System.currentTimeMillis();
        //Facebook integration

        if (callbackManager != null) {
            // Every result is passed on, and the Facebook SDK is left to match its own request
            // codes; this happens before the Google check.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {

            // A cancelled or failed sign-in, or null data, yields a failed task, which getResult
            // in the handler turns into an ApiException.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    long resultTimeMillis;


    /**
     * Extracts the server auth code and sends it as a "gauth" sign-up. An ApiException from a
     * cancel or failure, or a null auth code, unlocks the UI and logs instead. Because the lock
     * was set before the Google intent started, every exit here either unlocks or hands off to
     * signUpWithSso.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Logger.log(LogGroup.CONNECTION, TAG, "signInGoogle success");

            String accessToken = account.getServerAuthCode();

            if (accessToken == null) {
                unlockUi();
                Logger.log(LogGroup.EXCEPTION, TAG, "signInGoogle failed, token null");
                return;
            }


            long SignUpEmailscreenstarttime = System.currentTimeMillis();
            Logger.log(LogGroup.SPEED, TAG, "signup_GooglePostProcessing END: "+((double)(SignUpEmailscreenstarttime-resultTimeMillis))/1000.0);
            signUpWithSso("gauth", accessToken);
        } catch (ApiException e) {
            unlockUi();
            e.printStackTrace();

            Logger.log(LogGroup.EXCEPTION, TAG, "signInGoogle failed, code= " + e.getStatusCode());
        }
    }

    /**
     * Sets signingIn at the very start, so back stays blocked even when the layout cannot be
     * built. The username and password are written into text views, and Continue reads them back
     * from there rather than from these parameters. Most of the added length is SPEED timing logs
     * around each parsing step.
     */
    private View buildSuccessScreen(String username, String password) {
        signingIn = true;
        View mainView = null;

        long successScreenParseStartTime = System.currentTimeMillis();
        AppDirectory dir = AppFiles.INSTANCE.getRootDirectory();
        GnButton continueButton = null;
        long successScreenParseTimeBeforeIf = System.currentTimeMillis();
        Logger.log(LogGroup.SPEED, TAG, "signup_parseSuccessBeforeIf END: "+((double)(successScreenParseTimeBeforeIf-successScreenParseStartTime))/1000.0);
        // Same lookup as the email screen: the file must exist in one of the two directories, with
        // a direct file read as the fallback.
        if (dir.exists() && (dir.resolveChild("widget_en_signup_success.xml").exists() || AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("widget_en_signup_success.xml").exists())) {
            String xml = StringResources.getInstance().getLayoutXml("widget_en_signup_success.xml");
            if (xml == null) {
                xml = DatabaseInitializer.instance.readFile(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild("widget_en_signup_success.xml"));
            }
            if (xml != null) {

                long successScreenParseLoadXmlLayoutResourceData = System.currentTimeMillis();

                ViewUtils.validateXml(xml);
                Logger.log(LogGroup.SPEED, TAG, "signup_parseSuccessLoadXmlLayoutResourceData END: "+((double)(System.currentTimeMillis()-successScreenParseLoadXmlLayoutResourceData))/1000.0);

                long successScreenParseLoadParser = System.currentTimeMillis();

                LayoutParser parser = new LayoutParser(this, "$defaultApp");

                long successScreenParsInitializeParser = System.currentTimeMillis();
                Logger.log(LogGroup.SPEED, TAG, "signup_parseSuccessInitializeParser END: "+((double)(successScreenParsInitializeParser-successScreenParseLoadParser))/1000.0);
                long successScreenParseLayout = System.currentTimeMillis();
                mainView = parser.parse("widget_en_signup_success.xml", xml);
                Logger.log(LogGroup.SPEED, TAG, "signup_parseSuccessParseLayout END: "+((double)(System.currentTimeMillis()-successScreenParseLayout))/1000.0);

                //Get all the views and map with id from xml

                if (mainView != null) {
                    long successScreenParseGetAllParseIDs = System.currentTimeMillis();

                    Hashtable<String, Integer> ids = parser.getIds();
                    Logger.log(LogGroup.SPEED, TAG, "signup_parseGetAllParseIDs END: "+((double)(System.currentTimeMillis()-successScreenParseGetAllParseIDs))/1000.0);
                    ArrayList<View> theViews = new ArrayList<>();
                    long successScreenParseGetAllViews = System.currentTimeMillis();

                    theViews = ViewUtils.collectViews((ViewGroup) mainView, theViews);
                    Logger.log(LogGroup.SPEED, TAG, "signup_parseGetAllViews END: "+((double)(System.currentTimeMillis()-successScreenParseGetAllViews))/1000.0);

                    GnTextView usernameTV = null;
                    GnTextView passwordTV = null;

                    long successScreenParseAfterFor = System.currentTimeMillis();

                    for (View view : theViews) {
                        if (view.getTag() != null && ArrayUtils.hasTagKey("android:id", view.getTag())) {
                            String id = ArrayUtils.getTagValue("android:id", view.getTag());
                            id = id.replace("@+id/", "");
                            if (ids.containsKey(id)) {
                                int viewID = ids.get(id);
                                View viewTmp = mainView.findViewById(viewID);

                                if (viewTmp != null) {
                                    switch (id) {
                                        case "tvSignUpSuccessUsername":
                                            usernameTV = (GnTextView) viewTmp;
                                            // These views are the only place Continue gets the
                                            // credentials from, so a layout without them leaves
                                            // Continue unable to proceed.
                                            usernameTV.setText(username);
                                            break;
                                        case "tvSignUpSuccessPassword":
                                            passwordTV = (GnTextView) viewTmp;
                                            passwordTV.setText(password);
                                            break;
                                        case "btnSignUpSuccessContinue":
                                            continueButton = (GnButton) viewTmp;
                                            break;
                                        case "imgSignUpSuccessObrolioSite":
                                            GnImageView imageView = (GnImageView) viewTmp;
                                            imageView.setScaleType(ImageView.ScaleType.FIT_END);
                                            imageView.setOnClickListener(v -> onSuccessObrolioSiteClick(v));
                                            break;
                                        case "tvSignUpSuccessObrolioAppWiki":
                                            GnTextView gnTextViewTemp = (GnTextView) viewTmp;
                                            // The view's "android:text" tag value is resolved
                                            // through the string resources and replaces its text.
                                            // A missing tag leaves the text as the parser set it.
                                            String gnTwSignUpSuccessObrolioAppWikiTag = ArrayUtils.getTagValue("android:text", gnTextViewTemp.getTag());
                                            if(gnTwSignUpSuccessObrolioAppWikiTag!=null){
                                                String gnTvSignUpSuccessObrolioAppWikiStr = StringResources.getInstance().getString(gnTwSignUpSuccessObrolioAppWikiTag);
                                                gnTextViewTemp.setText(gnTvSignUpSuccessObrolioAppWikiStr);
                                            }

                                            // Hidden when the current app id equals "$defaultApp";
                                            // for any other app it gets link coloring and
                                            // setupWidget. The title below is hidden under the
                                            // same test.
                                            if(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")){

                                                ((GnTextView) viewTmp).setVisibility(View.GONE);

                                            }
                                            else {
                                                //link colour
                                                GnTextView textView = (GnTextView) viewTmp;
                                                textView.setLinkTextColor(textView.getCurrentTextColor());
                                                textView.setupWidget();
                                            }

                                            break;
                                        case "tvSignUpSuccessObrolioAppWikiTitle":

                                            if(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")){

                                                ((GnTextView) viewTmp).setVisibility(View.GONE);

                                            }

                                            break;
                                        case "tvSignUpSuccessFooter":
                                            //change color
                                            GnTextView textView = (GnTextView) viewTmp;
                                            // Matching the link color to the text color makes
                                            // links in the footer look like plain text.
                                            textView.setLinkTextColor(textView.getCurrentTextColor());
                                            textView.setupWidget();
                                            break;

                                    }
                                }
                            }
                        }
                    }
                    long SignUpEmailscreenstarttime = System.currentTimeMillis();

                    Logger.log(LogGroup.SPEED, TAG, "signup_parseSuccessAfterFor END: "+((double)(SignUpEmailscreenstarttime-successScreenParseAfterFor))/1000.0);

                    long successScreenParseAfterSetOnClick = System.currentTimeMillis();

                    if (continueButton != null) {
                        GnTextView finalUsernameTV = usernameTV;
                        GnTextView finalPasswordTV = passwordTV;
                        // The final copies allow capture by the lambda; either view may be null if
                        // the layout lacks its id.
                        continueButton.setOnClickListener(v -> onSuccessContinueClick(finalUsernameTV, finalPasswordTV, v));
                    }
                    Logger.log(LogGroup.SPEED, TAG, "signup_parseSuccessAfterSetOnClick END: "+((double)(System.currentTimeMillis()-successScreenParseAfterSetOnClick))/1000.0);

                }
            }
        }

        return mainView;
    }

    private void onSuccessObrolioSiteClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringResources.getInstance().getString("@string/$imgSignUpObrolioSite"))); // missing 'http://' finds no activity: logged, not opened
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if either text is empty, and signingIn stays true. Otherwise it stores the
     * credentials, sets the NFC key to an empty string, turns on auto login, finishes, and
     * launches either the external package or this package's launcher.
     */
    private void onSuccessContinueClick(GnTextView usernameTV, GnTextView passwordTV, View vw) {
        String username = usernameTV.getText().toString();
        String password = passwordTV.getText().toString();

        if(username.length() == 0 || password.length() == 0) {
            return;
        }

        signingIn = false;

        Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", username);
        Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", password);
        Preferences.putString("PREF_KEY_LOGIN_NFC", "");
        Preferences.putBoolean("PREF_KEY_AUTO_LOGIN", true);


        finish();

        // Null when that fixed package is not installed, which sends control to the restart branch
        // below.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.obrolio.roadSafetyChecklist");
        // The external app is launched only when all three conditions hold: not coming from the
        // login screen, the package is installed, and appId is set. Unlike onCancelClick, the else
        // branch also restarts this package's launcher when coming from the login screen.
        if(!getIntent().getBooleanExtra("comingFromLoginScreen", false) && launchIntent != null && SignUpActivity.this.appId != null) {

            Intent i = launchIntent;
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.putExtra(Intent.EXTRA_TEXT, SignUpActivity.this.appId);
            // The name is appId with "$module:" and the fixed path text removed; for example,
            // "$module:checklist" becomes "checklist".
            i.putExtra("appName", SignUpActivity.this.appId.replace("$module:", "").replace("configurationSetReplicationFilter/configurationSet", ""));
            startActivity(i);
        }

        else{

            // Clears the task and starts this package's launch activity as its root, passing
            // appId, which may be null here.
            Intent i = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());

            Logger.log(LogGroup.EXCEPTION, TAG, "signup appid: " + SignUpActivity.this.appId);
            Logger.log(LogGroup.EXCEPTION, TAG, "signup fileutils appid: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

            i.putExtra(Intent.EXTRA_TEXT, SignUpActivity.this.appId);

            startActivity(i);

        }


    }

    @Override

    public void onBackPressed () {
        // With an empty stack, back finishes the activity and, unless coming from the login
        // screen, restarts the launcher, the same as Cancel. Otherwise it shows the popped view
        // without pushing the current one, so forward moves cannot be replayed. On the email form
        // the stack holds only the chooser.
        if(signingIn || uiLocked) {
            return;
        }

        if(backStack.empty()){
            super.onBackPressed();
            if(!getIntent().getBooleanExtra("comingFromLoginScreen", false)) {
                Intent i = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
                i.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                startActivity(i);
            }

        }else {
            View mainView = backStack.pop();
            setContentView(mainView);
            currentView = mainView;

        }
    }

    /**
     * Requests focus on the first field, then compares the two fields' getText results with
     * equals. On a mismatch it sets the error on the first field and returns false; on a match it
     * clears the error. In both cases the cursor moves to the end of the text.
     */
    public boolean validatePasswordsMatch(GnEditText password1, GnEditText password2) {
        if(!password1.hasFocus()) {
            password1.requestFocus();
        }

        if(!password1.getText().equals(password2.getText())) {
            password1.getEditText().setError(StringResources.getInstance().getString("@string/$msgBoxSignUpEmailRepeatValidation"));
            password1.getEditText().setSelection(password1.getEditText().getText().length());
            return false;
        }
        password1.getEditText().setError(null);
        password1.getEditText().setSelection(password1.getEditText().getText().length());

        return true;
    }

    /**
     * Sends a sign-up for an SSO token: "gauth" carries a Google server auth code and "fauth" a
     * Facebook access token. The request body has no username or password and uses the
     * application's locale code, while the URL's language comes from the locale preference. Every
     * failure unlocks the UI; success posts the success screen, which unlocks it.
     */
    private void signUpWithSso(String auth_source, String accessToken) {
        long signUpEmailscreenstarttime = System.currentTimeMillis();

        SignUpUser signUpUser = new SignUpUser(null, null,  true, ObrolioLauncherApplication.getLocaleCode(), accessToken);
        String signUpJson = null;

        try {
            // A serialization failure is only printed, so signUpJson stays null when it reaches
            // RequestBody.create below.
            signUpJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(signUpUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long signUpEmailscreenendtime = System.currentTimeMillis();

        Logger.log(LogGroup.SPEED, TAG, "signup_GoogleFacebookAuthJsonConversion END: "+((double)(signUpEmailscreenendtime-signUpEmailscreenstarttime))/1000.0);



            // The token's query parameter is named "authCode" for "gauth" and "accessToken"
            // otherwise, and it is also sent in the body. For example, "gauth" with code C builds
            // an endpoint URL with authCode=C, mobile=true, signUp=true and the language of the
            // locale chosen in preferences.
            HttpUrl url = HttpUrl.parse(ServerEndpoints.getSsoUrl(auth_source)).newBuilder()
                    .addQueryParameter(auth_source.equals("gauth") ? "authCode" : "accessToken", accessToken)
                    .addQueryParameter("mobile", "true")
                    .addQueryParameter("signUp", "true")
                    .addQueryParameter("language", DateUtils.LOCALES.get(Preferences.getString("PREF_KEY_LOCALE", (String) null)).getLanguage())
                    .build();



            Request request = new Request.Builder()
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Domain", "obrolio")
                    .url(url)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, signUpJson))
                    .build();

            long callStartTimeMillis = System.currentTimeMillis();

            Logger.log(LogGroup.CONNECTION, TAG, "auth confirming user with sso");

            // OkHttp runs these callbacks on a background thread, so all UI work inside them goes
            // through a main-looper Handler; unlockUi and showUserExistsAsync post for themselves.
            ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.log(LogGroup.EXCEPTION, TAG, "auth user confirmation fail: " + e.getMessage());
                    unlockUi();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Only status 200 counts as a response to parse. Any other status unlocks,
                    // logs the code and closes the response.
                    if (response.code() == 200) {
                        Logger.log(LogGroup.SPEED, TAG, "signup_GoogleFacebookAuthApiCall:"+auth_source+" END: "+((double)(System.currentTimeMillis()-callStartTimeMillis))/1000.0);
                        Logger.log(LogGroup.CONNECTION, TAG, "auth user confirmation success");

                        String json = "Exception reading json";
                        long mappingTime = System.currentTimeMillis();
                        LoginStatusWrapper loginStatusWrapper = null;
                        try {
                            // The body can be read only once. A read or mapping failure is caught,
                            // since the mapper's parse exceptions are IOExceptions, and leaves the
                            // wrapper null, which unlocks and returns.
                            json = response.body().string();

                            loginStatusWrapper = ObrolioLauncherApplication.objectMapper.readValue(json, LoginStatusWrapper.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Logger.log(LogGroup.SPEED, TAG, "signup_GoogleFacebookAuthJsonConversionSSOLoginStatus END: "+((double)(System.currentTimeMillis()-mappingTime))/1000.0);

                        if (loginStatusWrapper == null) {
                            unlockUi();
                            return;
                        }
                        // Code "9" is handled as an existing user. Google is signed out, or, for
                        // Facebook, the app's permissions are revoked and the user is logged out;
                        // then the dialog is shown and the UI unlocked. A Facebook path with no
                        // current token unlocks and returns without the dialog.
                        if(loginStatusWrapper.loginStatus.getCode().equals("9")) {
                            //user exists, handle it here
                            if (auth_source.equals("gauth")) {
                                googleSignInClient.signOut();
                            } else if (auth_source.equals("fauth")) {

                                if(AccessToken.getCurrentAccessToken() == null ) {
                                    unlockUi();
                                    return;
                                }

                                // The revocation is an asynchronous DELETE on the user's
                                // permissions; the Facebook logout runs only after it completes,
                                // in onPermissionsDeleted.
                                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
                                        graphResponse -> onPermissionsDeleted(graphResponse)).executeAsync();

                            }

                            showUserExistsAsync();
                            unlockUi();
                            return;
                        }





                        // An error is treated as a failure only when the code is not "0", so a
                        // reply with code "0" continues to the success path even if its error is
                        // set.
                        if(loginStatusWrapper.loginStatus.getError() != null && !loginStatusWrapper.loginStatus.getCode().equals("0") ) { //Exception
                            Logger.log(LogGroup.EXCEPTION, TAG, "Exception on gfauthSso, code: " + loginStatusWrapper.loginStatus.getCode());
                            unlockUi();
                            return;
                        }


                        LoginStatus loginStatus = loginStatusWrapper.loginStatus;



                        // Shadows the outer timestamp, so the table-generation log measures from
                        // here rather than from the start of the call.
                        long callStartTimeMillis = System.currentTimeMillis();
                        // Table generation runs on its own thread, and the success screen does not
                        // wait for it, so the two can finish in either order.
                        new Thread(() -> generateTables(loginStatus, callStartTimeMillis)).start();

                        LoginStatusWrapper finalLoginStatusWrapper = loginStatusWrapper;
                        // setContentView and the view building must run on the UI thread, which is
                        // why this step is posted from the callback thread.
                        new Handler(Looper.getMainLooper()).post(() -> showSuccessScreen(finalLoginStatusWrapper));


                    } else {
                        unlockUi();
                        Logger.log(LogGroup.EXCEPTION, TAG, "auth user confirmation fail: " + response.code());
                        response.close();
                    }
                }

                private void onPermissionsDeleted(GraphResponse graphResponse) {
                    LoginManager.getInstance().logOut();
                }

                private void generateTables(LoginStatus loginStatus, long callStartTimeMillis) {
                    GnAppManagerAdapter.generateServerTables(SignUpActivity.this, loginStatus.getTicket(), ObrolioLauncherApplication.getInstance().getObrolioApp());
                    Logger.log(LogGroup.SPEED, TAG, "signup_GoogleFacebookAuthGeneratingTables END: "+((double)(System.currentTimeMillis()-callStartTimeMillis))/1000.0);
                }

                // The SSO success screen shows the username and password returned by the server,
                // unlike the email path, which shows the typed password. It pushes the chooser
                // onto the back stack and then unlocks the UI.
                private void showSuccessScreen(LoginStatusWrapper loginStatusWrapper) {
                    long SignUpEmailscreenstarttime = System.currentTimeMillis();
                    View mainView = buildSuccessScreen(loginStatusWrapper.loginStatus.getUsername(), loginStatusWrapper.loginStatus.getPassword());
                    setContentView(mainView);
                    long SignUpEmailscreenendtime = System.currentTimeMillis();
                    Logger.log(LogGroup.SPEED, TAG, "signup_GoogleFacebookAuthLoadSuccessScreen END: "+((double)(SignUpEmailscreenendtime-SignUpEmailscreenstarttime))/1000.0);
                    backStack.push(currentView);
                    currentView = mainView;
                    unlockUi();
                }
            });
        }


    /**
     * Set by attemptEmailSignUp just before the request and read in the email success callback.
     */
    long signUpStartTimeMillis;

    /**
     * Controller for submitting email sign-up to server, displaying welcome screen, hiding
     * sign-up screen, etc.
     */
    private void signUpWithCredentials(String which, String username, String password, GnButton confirmButton) {

        // The body carries the typed username and password, the locale preference's language and
        // no token. Here only the confirm button is disabled and re-enabled; the chooser lock and
        // uiLocked are not used.
        long SignUpEmailscreenstarttime = System.currentTimeMillis();

        SignUpUser signUpUser = new SignUpUser(username, password, true, DateUtils.LOCALES.get(Preferences.getString("PREF_KEY_LOCALE", (String) null)).getLanguage(), null);

        String signUpJson = null;

        try {
            signUpJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(signUpUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long SignUpEmailscreenendtime = System.currentTimeMillis();

        Logger.log(LogGroup.SPEED, TAG, "signup_RegularAuthJsonConversionSignupUser END: "+((double)(SignUpEmailscreenendtime-SignUpEmailscreenstarttime))/1000.0);

        // Unlike the SSO URL, this one carries no credential or signUp parameter, only mobile and
        // language, because the credentials travel in the body.
        HttpUrl url = HttpUrl.parse(ServerEndpoints.getSsoUrl(which)).newBuilder()
                .addQueryParameter("mobile", "true")
                .addQueryParameter("language", DateUtils.LOCALES.get(Preferences.getString("PREF_KEY_LOCALE", (String) null)).getLanguage())
                .build();



        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Domain", "obrolio")
                .url(url)
                .post(RequestBody.create(JSON_MEDIA_TYPE, signUpJson))
                .build();

        Logger.log(LogGroup.CONNECTION, TAG, "regAuth confirming user with sso");

        long callStartTimeMillis = System.currentTimeMillis();
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posted because the button must be re-enabled on the UI thread; the log call runs
                // inside the same runnable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        confirmButton.setEnabled(true);
                        Logger.log(LogGroup.EXCEPTION, TAG, "regAuth user confirmation fail: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    Logger.log(LogGroup.SPEED, TAG, "signup_RegularAuthApiCall:"+url+"END: "+((double)(System.currentTimeMillis()-callStartTimeMillis))/1000.0);
                    Logger.log(LogGroup.CONNECTION, TAG, "regAuth user confirmation success");

                    String json = "Exception reading json";
                    long mappingTime = System.currentTimeMillis();
                    LoginStatusWrapper loginStatusWrapper = null;
                    try {
                        json = response.body().string();

                        loginStatusWrapper = ObrolioLauncherApplication.objectMapper.readValue(json, LoginStatusWrapper.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Logger.log(LogGroup.SPEED, TAG, "signup_JsonConversionLogginStatusWrapper END: "+((double)(System.currentTimeMillis()-mappingTime))/1000.0);

                    if (loginStatusWrapper == null) {
                        new Handler(Looper.getMainLooper()).post(() -> enableButtonOnFailure(confirmButton));
                        return;
                    }
                    LoginStatus loginStatus = loginStatusWrapper.loginStatus;

                    // An existing user gets the dialog and a re-enabled button, and the form stays
                    // on screen for another try.
                    if(loginStatus.getCode().equals("9")) { //User already exists
                        showUserExistsAsync();
                        new Handler(Looper.getMainLooper()).post(() -> enableButton(confirmButton));
                        return;
                    }
                    if (loginStatus.getError() != null && !loginStatus.getCode().equals("0")) {
                        new Handler(Looper.getMainLooper()).post(() -> enableButtonOnFailure(confirmButton));
                        return;
                    }

                    long callStartTimeMillis = System.currentTimeMillis();
                    new Thread(() -> generateTables(loginStatus, callStartTimeMillis)).start();

                    // The typed password is passed on so the success screen can show it next to
                    // the server's username.
                    new Handler(Looper.getMainLooper()).post(() -> showSuccessScreen(loginStatus, password, confirmButton));
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> enableButtonOnFailure(confirmButton));
                    Logger.log(LogGroup.EXCEPTION, TAG, "regAuth user confirmation fail: " + response.code());
                    response.close();
                }

            }

            private void enableButton(GnButton confirmButton) {
                confirmButton.setEnabled(true);
            }

            private void generateTables(LoginStatus loginStatus, long callStartTimeMillis) {
                GnAppManagerAdapter.generateServerTables(SignUpActivity.this, loginStatus.getTicket(), ObrolioLauncherApplication.getInstance().getObrolioApp());
                Logger.log(LogGroup.SPEED, TAG, "signup_RegularAuthGeneratingTables END: "+((double)(System.currentTimeMillis()-callStartTimeMillis))/1000.0);
            }

            // Pushes the email form onto the back stack before the swap. The confirm button is
            // re-enabled even though its screen is no longer shown.
            private void showSuccessScreen(LoginStatus loginStatus, String password, GnButton confirmButton) {
                long SignUpEmailscreenstarttime = System.currentTimeMillis();
                View mainView = buildSuccessScreen(loginStatus.getUsername(), password);
                long SignUpEmailscreenendtime = System.currentTimeMillis();
                Logger.log(LogGroup.SPEED, TAG, "signup_RegularAuthLoadSuccessScreenParse END: "+((double)(SignUpEmailscreenendtime-SignUpEmailscreenstarttime))/1000.0);

                setContentView(mainView);
                long SignUpEmailscreenendTime = System.currentTimeMillis();
                Logger.log(LogGroup.SPEED, TAG, "signup_RegularAuthLoadSuccessScreen END: "+((double)(SignUpEmailscreenendTime-SignUpEmailscreenstarttime))/1000.0);

                long signUpEndTimeMillis = System.currentTimeMillis();

                Logger.log(LogGroup.SPEED, TAG, "signup_RegularAuthWholeProcess END: "+((double)(signUpEndTimeMillis-signUpStartTimeMillis))/1000.0);

                backStack.push(currentView);
                currentView = mainView;

                confirmButton.setEnabled(true);
            }

            private void enableButtonOnFailure(GnButton confirmButton) {
                confirmButton.setEnabled(true);
            }
        });
    }

    //Network status

    private boolean isNetworkAvailable() {
        // True only when a network is connected and either the Wi-Fi-only preference is off or
        // Wi-Fi is connected. For example, mobile data alone with Wi-Fi-only on gives false.
        return NetworkUtils.isNetworkConnected() && (!Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) || DeviceInfo.isWifiConnected());
    }

    /**
     * Called from OkHttp callback threads, so the dialog is posted to the main looper instead of
     * being shown directly.
     */
    private void showUserExistsAsync() {
        new Handler(getMainLooper()).post(() -> showUserExistsDialog());
    }

    private void showUserExistsDialog() {
        DialogHelper.showErrorDialogInContext(this, StringResources.getInstance().getString("@string/$msgBoxUserAlreadyExists"), false);
    }

}
