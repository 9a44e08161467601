package com.obrolio.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.api.util.TemplateSettings;
import com.enaikoon.inviu.ag.user.NetworkEvent;
import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.android.service.listeners.NfcConnection;
import com.obrolio.android.service.listeners.PauseEventSource;
import com.obrolio.android.service.listeners.PauseReceiver;
import com.obrolio.android.service.listeners.ResumeEventSource;
import com.obrolio.android.service.listeners.ResumeReceiver;
import com.obrolio.android.service.listeners.ServiceEventSource;
import com.obrolio.android.service.listeners.ServiceListener;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EnSpecialViews;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.launchersupport.AppInitializer;
import com.obrolio.launchersupport.LauncherVersionCheck;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.LayoutParser;
import com.obrolio.layout.LayoutSetup;
import com.obrolio.layout.ViewCache;
import com.obrolio.layout.ViewLoaderThread;
import com.obrolio.layout.WidgetFactory;
import com.obrolio.logging.AppInfo;
import com.obrolio.logging.AppToast;
import com.obrolio.logging.Logger;
import com.obrolio.logging.SystemLog;
import com.obrolio.logging.TrafficLogger;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.resources.ApplicationDatabase;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.services.AgUserService;
import com.obrolio.services.DeviceIds;
import com.obrolio.services.DocumentPicker;
import com.obrolio.services.EmailService;
import com.obrolio.services.GpsTrackingService;
import com.obrolio.services.KioskService;
import com.obrolio.services.MockLocation;
import com.obrolio.services.NetworkStatusChecker;
import com.obrolio.services.NfcService;
import com.obrolio.services.PhotoService;
import com.obrolio.services.QrCodeService;
import com.obrolio.services.ReplicationService;
import com.obrolio.services.ServiceRegistry;
import com.obrolio.services.SsoUserMapper;
import com.obrolio.services.VideoCaptureService;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.services.http.SsoLoginTask;
import com.obrolio.services.http.SsoUserRequest;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TableTemplateRegistry;
import com.obrolio.storage.ZipConfigDeployer;
import com.obrolio.storage.converters.ReplicatorManager;
import com.obrolio.storage.couch.CouchModificationStore;
import com.obrolio.storage.couch.requests.store.RequestCache;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.database.Flags;
import com.obrolio.storage.database.NetworkEventCache;
import com.obrolio.storage.database.NetworkEventRecord;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.CommandExecutor;
import com.obrolio.utils.CrashReporter;
import com.obrolio.utils.DatabaseFiles;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.DownloadUpdateApkService;
import com.obrolio.utils.LoginDataUtils;
import com.obrolio.utils.PackageUtils;
import com.obrolio.utils.PermissionUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.ScreenSettings;
import com.obrolio.utils.StartupUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.utils.XmlUtils;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnNfcEmulator;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnResetPassword;
import com.obrolio.widgets.configuration.GnLanguageChange;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The type parameter is only handed on to the LayoutParser built in loadLayouts. Other code
 * reaches the running activity through the static instance field and the public fields below.
 */
public class LayoutActivity<T> extends FragmentActivity implements ServiceEventSource, PauseEventSource, ResumeEventSource, BroadcastedIntentEventListener {

	/**
	 * The fully qualified class name serves as the tag on every log line written here.
	 */
	private static String TAG = LayoutActivity.class.getName();

	/**
	 * The activity's layout builder
	 */
	public LayoutParser layoutBuilder;

	/**
	 * Current screen's name
	 */
	public String screenName;

	/**
	 * Has an update pending
	 */
	public boolean hasPendingUpdate;

	/**
	 * AG user
	 */
	public AgUserAndroid agUser;
	/**
	 * Created on demand by getSsoUser. A non-empty ticket on it gates both the session refresh
	 * request and the periodic network-history upload.
	 */
	public SsoUser ssoUser;
	/**
	 * Read by the session refresher to log in again when no ticket exists, and by the
	 * account-disabled broadcast to retry the login by NFC or by user and password.
	 */
	private LoginData loginData;

	/**
	 * The pending message to show
	 */
	public String pendingMessage;

	/**
	 * List of data objects to be stored in the page
	 */
	public Hashtable<String, Object> pageData;

	/**
	 * View Pager that holds the page views
	 */
	public FragmentViewPager viewPager;

	/**
	 * The layout content's root
	 */
	public ViewGroup contentRoot;

	/**
	 * Handler to the main thread
	 */
	public Handler mainHandler;

	/**
	 * Screen IDs hash table
	 */
	public Hashtable<String, Integer> screenIds;

	/**
	 * Screen Params hash table
	 */
	public Hashtable<String, String[]> screenArgs;

	/**
	 * List of screen's Root Ids
	 */
	public ArrayList<Integer> rootIds;

	/**
	 * Special views
	 */
	public EnSpecialViews specialViews;

	/**
	 * List of services listeners
	 */
	private ArrayList<ServiceListener> serviceListeners = new ArrayList<>();

	/**
	 * List of resume event receivers
	 */
	private List<ResumeReceiver> resumeReceivers = Collections.synchronizedList(new ArrayList<ResumeReceiver>());

	/**
	 * List of pause event receivers
	 */
	private List<PauseReceiver> pauseReceivers = Collections.synchronizedList(new ArrayList<PauseReceiver>());

	/**
	 * Map of NFC Service listeners, sorted by key
	 */
	private Map<Integer, NfcService> nfcServices = Collections.synchronizedMap(new TreeMap<Integer, NfcService>(new Comparator<Integer>() {
		// Orders keys ascending, the same as natural Integer order. handleNewIntent walks services
		// in this order, so a -1 key comes before any non-negative view id or index.
		@Override
		public int compare(Integer first, Integer second) {
			return first.compareTo(second);
		}
	}));

	/** The layout thread */
	public Thread layoutThread;

	/** The last request code that was used */
	public int lastRequestCode;

	/** List of loaded XML filenames */
	public ArrayList<String> loadedXmlFiles;

	/** The app's backpressed flag */
	public boolean backPressed = false;

	/** The current orientation of the device */
	public int currentOrientation = -1;

	/** The orientation we have switched from */
	public int previousOrientation = -1;

	/** The BroadcastIntentReceiver */
	public IntentBroadcastReceiverGateway broadcastGateway = null;

	/** The Connection Service */
	public MockLocation connectionService = null;

	/**
	 * Static so widgets and helpers can reach the live activity. onCreate finishes any older
	 * instance before taking its place, and onDestroy clears the field only while it still points
	 * to itself.
	 */
	public static LayoutActivity instance;

	/** Flag to check if on destroy was called */
	public static boolean destroyed;
	
	/** Flag to check if launcher settings is in changing state **/
	public static boolean launcherSettingsChanging;
	
	/** The registered GPS services */
	private ArrayList<GpsTrackingService> gpsServices;

	/** The Capture Signature Widget */
	private GnCaptureSignature signatureWidget;
	/**
	 * Receives signature results for request code 6; request code 5 goes to signatureWidget
	 * instead.
	 */
	private GnMediaAction mediaActionWidget;

	/** Handles the photo service listener */
	private PhotoService photoService;

	/** Handles the qr + barcode listener **/
	private QrCodeService qrListener;

	/** Handles the video listener */
	private VideoCaptureService videoListener;

	/** Document Picker listener **/
	private DocumentPicker documentListener;

	/**
	 * Created in onCreate and set to null in onDestroy once its pending message is removed.
	 */
	private SessionRefreshHandler sessionRefresher;
	/**
	 * Final and never replaced, so callers of getSession always share one object for the whole
	 * activity lifetime.
	 */
	private final Session session = new Session();
	private ImmediateSyncHandler immediateSyncer;
	private LogFlushHandler logFlusher;
	private StorageSyncHandler storageSyncer;

	/** App update scheduler */
	boolean updateReceiverStarted = false;
	/**
	 * Static, so the subscription survives a finished instance. A new onCreate disposes it and
	 * subscribes again, and onDestroy disposes it only if the destroyed activity is still the
	 * current instance.
	 */
	private static Disposable updateSubscription;

	/**
	 * Holds the download receiver returned by registerInstallReceiver. A null value means it has
	 * not been registered yet, which is what keeps the registration single.
	 */
	BroadcastReceiver networkReceiver = null;

	/** The login widget */
	public GnLogin loginWidget;

	/**
	 * Holds page indexes, not view ids. goScreenBack pops the top index to return to the previous
	 * page, and onDestroy sets the stack to null.
	 */
	public Stack<Integer> screenStack = new Stack<Integer>();

	/**
	 * Result of parsing activity.xml. It becomes the content view only when it was parsed for the
	 * current orientation, and onConfigurationChanged reattaches it.
	 */
	public View rootView;

	/**
	 * Kept so that repeated unauthorized broadcasts show at most one update dialog at a time.
	 */
	AlertDialog updateDialog;

	/**
	 * Started in onCreate and stopped first thing in onDestroy.
	 */
	NetworkStatusChecker networkStatusChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

      // The framework requires super.onCreate first. Every step below assumes the application
      // singleton already exists.
      super.onCreate(savedInstanceState);

      // In a new process (task restored by the system) the running app is the one last started;
      // StartActivity stores the built-in app as "$default".
      String lastApp = Preferences.getString("aa", "$default");
      // The app id set here is read a few steps later for the locale override, the stored package
      // name and the kiosk pending package, so it must be in place before them.
      if (ObrolioLauncherApplication.getInstance().getObrolioApp() == null) ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp(lastApp.equals("$default") ? "$defaultApp" : lastApp));

      // Started before the first Logger call so early startup messages are captured.
      SystemLog.start();

      // Initialize the database in develop mode
      if(Preferences.getBoolean("PREF_KEY_DEVELOP_MODE", Boolean.valueOf(false))) DatabaseInitializer.Companion.initialize();

      // Log app info
      String logString = AppInfo.buildInfo();
      // Build and device information goes into the log once per activity creation.
      Logger.log(Logger.LogGroup.INFO, TAG, logString);

      // Initialize launcher overrides
      ObrolioLauncherApplication.setLocaleOverridden(!ResourceKeys.isBuiltInApp(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()));

      // Runs before any layout or sync work in this method.
      CouchModificationStore.syncProcessedRequestValue();

      // Check network status
      networkStatusChecker = new NetworkStatusChecker();
      networkStatusChecker.start();

      // Runs before WidgetFactory and before the delayed layout parsing that depends on both.
      LayoutSetup.init();

      // Store the application id in the database
      ApplicationDatabase.getInstance().storePackageName(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

      // Workaround to trigger loading of all needed string files
      StringResources.getInstance().getString("@string/workaroundToTriggerLoadOfAllNeededStringFiles");

      // Logged after storage ids and string files are prepared, marking the point where lifecycle
      // logging begins.
      Logger.log(Logger.LogGroup.ACTIVITY, TAG, "onCreate()");

      // Store the app id for kiosk mode
      KioskActivity.setPendingPackage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

      // Initialize storage
      StorageHandler.getInstance(this);

      // Set the handler when app crashes
      Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

      // If device is used as kiosk, hide status bar
      if (KioskService.isKioskActive(this)) {
         // Android only accepts requestWindowFeature before content is set. setContentView happens
         // later, in the delayed loadLayouts call, so doing it here is in time.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(
             WindowManager.LayoutParams.FLAG_FULLSCREEN,
             WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      // Widget types must be registered before any layout XML is parsed.
      WidgetFactory.init();

      // From here on newBroadcastIntentArrived receives the broadcasts that
      // BroadcastsIntentHandler dispatches. releaseResources closes that handler again.
      BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

      // Check if an older instance exists
      if (instance != null) instance.finish();

      // Initialize
      instance = this;

      // Cleared before the delayed loading below so that stale entries from an earlier instance
      // are not reused.
      StartupUtils.clearCachedEntries();

      // Get Handler to main Thread
      mainHandler = new Handler(Looper.getMainLooper());

      // Load the configuration and the layouts after a short delay
      mainHandler.postDelayed(new Runnable() {
         // The order matters. loadConfiguration resets the destroyed flag and creates screenIds
         // and loadedXmlFiles, which loadLayouts uses. handleTicketIntent fills specialViews,
         // which attachContentView reads while the layouts load. Both handlers passed to
         // loadLayouts run on the main looper.
         @Override
         public void run() {
            loadConfiguration();
            handleTicketIntent();
            registerNetworkReceiver();
            LauncherVersionCheck.checkMinimumVersion(LayoutActivity.this);
            loadLayouts(getResources().getConfiguration().orientation, mainHandler, new Handler(Looper.getMainLooper()));
         }
      }, 200);

      // Start the schedulers
      immediateSyncer = new ImmediateSyncHandler();
      // Each scheduler first fires one second from now, then reschedules itself from its worker
      // thread at its own interval.
      immediateSyncer.scheduleNext(1000);

      sessionRefresher = new SessionRefreshHandler();
      sessionRefresher.scheduleNext(1000);

      logFlusher = new LogFlushHandler();
      logFlusher.scheduleNext(1000);

      storageSyncer = new StorageSyncHandler();
      storageSyncer.scheduleNext(1000);

      // Start the update checks; a subscription left by an older instance is replaced
      cancelUpdateChecks();
      startUpdateChecks();

      // Runs once per activity creation, before the repository and update checks start.
      DeviceInfo.ensureReplyToPref();

      // The OTA check starts here when the stored repository is OTA, or once the repository
      // check turns it to OTA.
      DownloadUpdateApkService.INSTANCE.checkAndStoreOtaRepo(this, () -> { if (!isDestroyed()) registerInstallReceiver(); });
      // The immediate call covers a repository that already allows the check. The networkReceiver
      // guard inside registerInstallReceiver keeps the download receiver single even when the
      // callback reaches it as well.
      registerInstallReceiver();
	}

	/**
	 * Registers the download receiver once. When isGoogleRepo is false and the app may install
	 * packages, it also starts the APK update check. It is called from onCreate, from the
	 * repository callback and from the update dialog's button.
	 */
	private void registerInstallReceiver() {
		// The download receiver is registered once; onDestroy unregisters it.
		if (networkReceiver == null) networkReceiver = DownloadUpdateApkService.INSTANCE.registerDownloadReceiver((Activity) this, (DownloadUpdateApkService.DownloadCallback) null);

      //check if we can install app updates
      boolean canInstallPackages = Build.VERSION.SDK_INT >= 26 ? getPackageManager().canRequestPackageInstalls() : true;

		// isGoogleRepo defaults to true, so no check starts while the preference is absent. Below
		// API 26 the install permission counts as granted.
		if (!Preferences.getBoolean("isGoogleRepo", Boolean.valueOf(true)) && canInstallPackages) {
			// Called again whenever registerInstallReceiver runs, for example after each press of
			// the update dialog's button.
			DownloadUpdateApkService.INSTANCE.startCheck(this, "roadSafetyChecklist");
		}
	}

	/**
	 * Loads the launcher configuration to the device
	 */
	private void loadConfiguration() {

		// Reset the destroyed flag
		destroyed = false;

		// Runs on the main thread about 200 ms after onCreate, inside the delayed runnable.
		StartupUtils.registerDefaults();

		// Set initial orientation
		currentOrientation = getResources().getConfiguration().orientation;

		// Initialize the ID's hash table
		screenIds = new Hashtable<>();

		// Create the list of loaded config files
		loadedXmlFiles = new ArrayList<String>();

		// Register table templates
		TableTemplateRegistry.reset();
		// The registry is reset first so that a reload of configuration.xml does not keep
		// templates from an earlier configuration.
		TableTemplateRegistry.loadTemplates(this, AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("configuration.xml"));
		// Copies the freshly loaded templates into the shared TemplateSettings, so it must follow
		// loadTemplates.
		TemplateSettings.setTemplates(TableTemplateRegistry.getTemplates());

		// Open the couch storage
		StorageHandler.getInstance().getCouchManager().open();

		// Start the sync manager
		StorageHandler.getInstance().getSyncManager().start();

		// Start the write queue
		if (StorageHandler.getInstance().getWriteQueue() != null){
			// Only committed when the storage handler has a write queue.
			StorageHandler.getInstance().getWriteQueue().commit();
		}

		// Replications from an earlier session are stopped before ReplicationService.start runs at
		// the end of this method.
		ReplicatorManager.getInstance().stopAllAndClear();

		// Sync design schema queries to the database
		StorageHandler.getInstance().syncQuerySchemas();

		// Initialize location mocking
		GpsTrackingService.applyMockLocation(this);

		// Load default variables
		StorageHandler.getInstance().loadVariables();

		// Start replication
		ReplicationService.start(this);

	}

	/**
	 * Looks at the launch intent's data string. When it contains one of the listed markers, the
	 * stored "resPwApp" preference is removed and a new EnSpecialViews holds the whole data string
	 * as the ticket. attachContentView then shows a GnResetPassword for it.
	 */
	public void handleTicketIntent() {
		// get the intent
		Intent appLinkIntent = getIntent();
		// reset app password
		if (appLinkIntent != null && appLinkIntent.getData() != null
				&& (appLinkIntent.getDataString().contains("sso.company.example") ||
						appLinkIntent.getDataString().contains("testsso.company.example") ||
						appLinkIntent.getDataString().contains("ticket"))) {
			// Removed only when a matching link arrives. Intents without data leave the preference
			// untouched.
			Preferences.remove("resPwApp");
			// A fresh object replaces any earlier specialViews, so only the latest ticket is kept.
			specialViews = new EnSpecialViews();
			specialViews.setTicketPwReset(appLinkIntent.getDataString());
		}
	}

	/**
	 * Attaches content view to the root group
	 *
	 * @param view
	 *            the view to attach
	 */
	private void attachContentView(View view) {
		// Initialize the content root
		contentRoot = ViewUtils.findContentRoot((ViewGroup) view);
	
		// Only when handleTicketIntent stored a ticket. The reset widget fills contentRoot centred
		// and, added last, draws above the loaded layout.
		if (specialViews != null && specialViews.getTicketPwReset() != null) {
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	
			// Built for the orientation current at attach time.
			GnResetPassword resetWidget = new GnResetPassword(this, currentOrientation);
			resetWidget.setTicket(specialViews.getTicketPwReset());
			contentRoot.addView(resetWidget, rlParams);
		}
	}

	/**
	 * Loads the views from the XML configuration files
	 *
	 * @param direction
	 *            the orientation to load the layouts for
	 */
	private void loadLayouts(int direction, Handler mainQueue, Handler initialQueue) {

		// Validation only reads the XML. The real load follows through loadConfigFile, which also
		// records the file name.
		ViewUtils.validateXml(StringResources.getInstance().getLayoutXml("start.xml"));

		// On the path below, a null result means the configuration set is unusable: an error
		// dialog appears and loading stops before any parser exists.
		String startConfigFile = loadConfigFile("start.xml", direction);
		
		// With start.xml missing, layoutBuilder stays unset and no loader thread starts.
		if (startConfigFile == null) {

			DialogHelper.showErrorDialogForActivity(AppFiles.INSTANCE.getAppDirectory().getAbsolutePath() + ": " +
					StringResources.getInstance().getString("@string/$msgBoxLoadingInvalidConfigSet"),
					R.drawable.indicator_input_error,
					StringResources.getInstance().getString("@string/$msgBoxErrorTitle"), true, true);
			
			return;

		}

		// Init the layout builder
		layoutBuilder = new LayoutParser<T>(this);
		// Initial loading screen
		layoutBuilder.parse("start.xml", startConfigFile, false);

		// Parse the activity layout
		String config = loadConfigFile("activity.xml", direction);

		// Same handling for activity.xml. The start screen has already been parsed at this point.
		if (config == null) {
			
			DialogHelper.showErrorDialogForActivity(AppFiles.INSTANCE.getAppDirectory().getAbsolutePath() + ": " +
					StringResources.getInstance().getString("@string/$msgBoxLoadingInvalidConfigSet"),
					R.drawable.indicator_input_error,
					StringResources.getInstance().getString("@string/$msgBoxErrorTitle"), true, true);
			
			return;
		}

		// Validation of activity.xml happens only after the null check above.
		ViewUtils.validateXml(StringResources.getInstance().getLayoutXml("activity.xml"));

		// Parse 'activity.xml'
		rootView = layoutBuilder.parse("activity.xml", config, false);

		// Hands the pager the rootIds list as it stands after parsing activity.xml.
		if (viewPager != null) viewPager.setRootIds(rootIds);

		// The first page is always shown after a fresh load; the log line records that.
		int position = 0;
		Logger.log(Logger.LogGroup.INFO, TAG,
            "Switching to view: generateAppByOrientation() forced to 0!");
		// Skipped when parsing produced no pager.
		if (viewPager != null) viewPager.setCurrentItem(position);

		// If it is the current orientation
		if (currentOrientation == direction) {

         // Initialize the widgets in the layout
         ActionResolver.getInstance().setupWidgets(rootView);

         // Execute the 'beforeLoad' action set
         ActionResolver.getInstance().runActionsByTag(rootView, "gn:act_beforeLoad");

         // Execute the 'afterLoad' action set
         ActionResolver.getInstance().runActionsByTag(rootView, "gn:act_afterLoad");

		}

		/** Find the content view */
		attachContentView(rootView);

		// Show the loaded root view
		if (currentOrientation == direction) setContentView(rootView);

		// Runs on the main looper and ignores the message content. Any message from
		// ViewLoaderThread re-applies rootIds so pages loaded in the background become visible in
		// the pager.
		Handler viewHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if(viewPager!=null)viewPager.setRootIds(rootIds);
			}
		};

		// Init the runner
		layoutThread = new ViewLoaderThread(this, viewHandler, initialQueue);

		// Load layout with multi-threading
        layoutThread.start();
	}

	/**
	 * Returns the layout XML text from StringResources, or null, which callers treat as an invalid
	 * configuration. The direction argument is not read here.
	 */
	public String loadConfigFile(String configFile, int direction) {
		String config =  StringResources.getInstance().getLayoutXml(configFile);

		// loadedXmlFiles is null before loadConfiguration runs and after releaseResources, so no
		// name is recorded in those periods.
		if (loadedXmlFiles != null) loadedXmlFiles.add(configFile);

		return config;
	}

	/**
	 * Every result except request code 100 is forwarded to PermissionUtils.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request code 100 only reaches the superclass handling.
		if (requestCode != 100) {
			PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/**
	 * Lifecycle listeners hear "pause" before super.onPause, and pause receivers after it. The
	 * orientation saved here is what the photo result compares against later.
	 */
	@Override
	protected void onPause() {

		try {

			// Hide the keyboard
			if(this.getCurrentFocus()!= null)this.getCurrentFocus().clearFocus();

			// Fired before the framework pause, so listeners still see a resumed activity.
			notifyLifecycle("pause");

			// Set the orientation we switch from
			previousOrientation = currentOrientation;

			// Paired with activate in onResume.
			ObrolioLauncherApplication.deactivate();

			super.onPause();

			// Notify the pause receivers
			notifyPause();

			// Only services whose GPS is ready are stopped. onResume refreshes the ones that are
			// not ready.
			if (gpsServices != null) {
				for (GpsTrackingService gps : gpsServices) {
					if (gps.isGpsReady()) gps.stopGpsTracking();
				}
			}

			// Paired with registerNetworkReceiver in onResume, so broadcasts are received only
			// while the activity is in the foreground.
			unregisterNetworkReceiver();

			// rootIds is indexed by the pager's current item to find the current page root. Its
			// GnAppManager views stop their continuous user checks.
			if (rootIds != null && rootIds.size() > 0) {
				stopUserChecks(ViewCache.getView(rootIds.get(viewPager.getCurrentItem()).intValue()), screenIds);
			}

		} catch (Exception e) {
			// Any failure in the pause steps is printed and swallowed, so the final log line still
			// runs.
			e.printStackTrace();
		}

		Logger.log(Logger.LogGroup.ACTIVITY, TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		// Everything below runs inside one try, so a failing step skips the remaining resume work
		// without crashing.
		try {
			super.onResume();
			Logger.log(Logger.LogGroup.ACTIVITY, TAG, "onResume()");

         // Deferred 50 ms. Each service is started only when isServiceRunning reports it absent,
         // so repeated resumes do not start duplicates.
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
               if (!ObrolioService.isServiceRunning(LayoutActivity.this, EmailService.class)) {
                  ObrolioLauncherApplication.startEmailService(LayoutActivity.this);
               }

               if (!ObrolioService.isServiceRunning(LayoutActivity.this, ObrolioService.class)) {
                  ObrolioLauncherApplication.startObrolioService();
               }
            }
         }, 50);

			// Mirrors the deactivate call in onPause.
			ObrolioLauncherApplication.activate();

			// If the app folder does not exist anymore
			if (ObrolioLauncherApplication.getInstance().getObrolioApp() != null &&
					!AppFiles.INSTANCE.getAppDirectory().exists()) {

				// With the app directory gone, the selected app is cleared and the activity
				// finishes without running any of the remaining resume steps.
				Logger.log(Logger.LogGroup.EXCEPTION, TAG, "App folder does not exist.");
				ObrolioLauncherApplication.getInstance().setObrolioApp((ObrolioApp) null);
				finish();
				return;
			}

         // Called with this activity, as in onCreate.
         StorageHandler.getInstance(this);

         // Resume receivers are notified first, then lifecycle listeners, then widgets and screens
         // through ActionResolver.
         notifyResume();
			notifyLifecycle("resume");

			// Execute the 'onResume' option of all widgets & screens
			ActionResolver.getInstance().resumeLayout(this);

			// For each GPS service that is not ready, the location is refreshed only when a
			// GnEditText on the current page was launched by that same service instance.
			if (gpsServices != null) {
				for (GpsTrackingService gps : gpsServices) {
					if (!gps.isGpsReady()) {
						ArrayList<View> viewList = new ArrayList<View>();
						// Views are collected only when the pager has children; otherwise the list
						// stays empty and nothing is refreshed.
						if (viewPager.getChildCount() > 0) {
							viewList = ViewUtils.collectViews((ViewGroup) viewPager.getCurrentView(), viewList);
						}
						if (viewList != null) {
							for (View v : viewList) {
								if (v instanceof GnEditText) {
									if (((GnEditText) v).getGpsServiceLauncher() == gps) {
										gps.refreshLocation();
									}
								}
							}
						}
					}
				}
			}

			// Registration is skipped when the gateway is already registered.
			registerNetworkReceiver();

			// Restarts the user checks stopped in onPause, on the same current page root.
			if (viewPager != null) startUserChecks(
					ViewCache.getView(rootIds.get(viewPager.getCurrentItem()).intValue()),
					screenIds);

         // Screen settings are reapplied at the end of every successful resume.
         ScreenSettings.apply(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The gateway is created once and reused. It is registered on the storage handler's context
	 * only when not already registered, so repeated resumes register it once.
	 */
	private void registerNetworkReceiver(){
		if (broadcastGateway == null) {
         broadcastGateway = new IntentBroadcastReceiverGateway();
      }
      if (!broadcastGateway.isReceiverRegistered()) {
         broadcastGateway.registerReciever(StorageHandler.getInstance().getContext());
      }
	}

	/**
	 * Keeps the gateway object so the next onResume registers the same one again.
	 */
	private void unregisterNetworkReceiver(){
		if (broadcastGateway != null) {
			broadcastGateway.unregisterReceiver();
		}
	}

	/**
	 * New intents, including NFC intents delivered to the running activity, go to handleNewIntent
	 * after the framework has handled them.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Dispatch
		handleNewIntent(intent);
	}

	/**
	 * Clears the Back pressed flag
	 */
	public void clearBackPressed() {
		// Only cleared once a pager exists. dispatchTouchEvent clears it on touch-up under the
		// same condition.
		if (viewPager != null) backPressed = false;
	}

	/**
	 * Sets a QR code handler to this Activity
	 *
	 * @param listener
	 *            QrCodeService
	 */
	public void setQrListener(QrCodeService listener) {
		qrListener = listener;
	}

	/**
	 * Sets a photo service listener to the Activity
	 *
	 * @param listener
	 *            PhotoService
	 */
	public void setPhotoService(PhotoService listener) {
		photoService = listener;
	}

	/**
	 * Sets a video capture listener to the Activity
	 *
	 * @param listener
	 *            VideoCaptureService listener
	 */
	public void setVideoListener(VideoCaptureService listener) {
		videoListener = listener;
	}

	/**
	 * Set the Capture Signature Widget
	 *
	 * @param widget
	 */
	public void setSignatureWidget(GnCaptureSignature widget) {
		signatureWidget = widget;
	}

	/**
	 * Always returns the same final Session object.
	 */
	public Session getSession() {
		return session;
	}

	/** State of the current login session. */
	public static class Session {
		/**
		 * Written only through setIsOfflineLogin.
		 */
		private boolean offlineLogin;

		public void setIsOfflineLogin(boolean offlineLogin) {
			this.offlineLogin = offlineLogin;
		}
	}

	/**
	 * Set the Capture Media Action Widget
	 *
	 * @param widget
	 */
	public void setMediaActionWidget(GnMediaAction widget) {
		mediaActionWidget = widget;
	}

	public void setDocumentListener(DocumentPicker listener) {
		documentListener = listener;
	}

	/**
	 * Sets the login widget
	 */
	public void setLoginWidget(GnLogin loginWidget) {
		this.loginWidget = loginWidget;
	}

	/**
	 * Add Gps Service to the Activity
	 *
	 * @param listener
	 *            GPS Event listener
	 */
	public void addGpsService(GpsTrackingService listener) {

		// The list is created on first use. Adding the same service twice leaves a single entry.
		if (gpsServices == null) {
			gpsServices = new ArrayList<GpsTrackingService>();
		}
		if (!gpsServices.contains(listener)) {
			gpsServices.add(listener);
		}

	}

	/**
	 * Removes Gps Service from the Activity
	 *
	 * @param listener
	 *            GPS Event listener
	 */
	public void removeGpsService(GpsTrackingService listener) {

		// Null or unknown listeners are ignored.
		if (gpsServices != null && listener != null && gpsServices.contains(listener)) {
			gpsServices.remove(listener);
		}

	}

	/**
	 * All result routing lives in handleActivityResult, which other code can also call directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns -1 when the pager or its current view is missing, because the exception is caught
	 * and printed.
	 */
	public int getCurrentViewId() {

		int id = -1;

		try {
			id = viewPager.getCurrentView().getId();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Scans every view of the current page through ViewUtils.getAllViews and stops at the first
	 * GnLogin. Any exception, such as a missing pager, yields false.
	 */
	public boolean hasLoginView() {

		boolean hasLoginView = false;

		try {

			View root = ViewCache.getView(viewPager.getCurrentView().getId());
			List<View> views = ViewUtils.getAllViews(rootIds, root);
			for (View view : views) {

				if (view instanceof GnLogin) {
					hasLoginView = true;
					break;
				}
			}
		} catch (Exception e) {

			// Nothing to do
		}

		return hasLoginView;
	}

	/**
	 * Handles the activity results of the photo, QR code, video, preference, gallery,
	 * document and signature requests
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Check the photo service
		if (requestCode == 2) {

			// Request codes select the branch: 2 photo, 1 QR, VideoCaptureService.REQUEST_CODE
			// video, 4 preferences, 8 document, 7 gallery, 5 and 6 signature. They are tested in
			// this order, and any other code is only logged.
			Logger.log(TAG, "Photo Activity result");

			// Captured before any orientation switch so it can be restored afterwards.
			int currentO = getResources().getConfiguration().orientation;
			if (resultCode == Activity.RESULT_OK) {

				// If the device was in another orientation when paused, the configuration object
				// is switched back first, so completeCapture runs with that layout showing.
				// Example: paused in portrait (1), returned in landscape (2); the orientation is
				// set to 1, completeCapture runs, then it is set back to 2.
				if (previousOrientation != getResources().getConfiguration().orientation) {

					Configuration configuration = getResources().getConfiguration();
					configuration.orientation = previousOrientation;
					onConfigurationChanged(configuration);
				}

				if (photoService != null) photoService.completeCapture();
				else {
					Logger.log(TAG, "photoService is NULL!");
				}
				// The shared configuration object was changed in place above, so this compares
				// against the orientation onConfigurationChanged just applied.
				if (currentO != getResources().getConfiguration().orientation) {

					Configuration configuration = getResources().getConfiguration();
					configuration.orientation = currentO;
					onConfigurationChanged(configuration);
				}
				Logger.log(TAG, "Photo Activity returned OK result");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled capture and any other non-OK result both end in onPhotoNotTaken.
				if (photoService != null) photoService.onPhotoNotTaken();
				else {
					Logger.log(TAG, "photoService is NULL!");
				}
			} else {

				if (photoService != null) photoService.onPhotoNotTaken();
				else {
					Logger.log(TAG, "photoService is NULL!");
				}
			}

		} else if (requestCode == 1) {

			Logger.log(TAG, "QRcode Activity result");

			// Only an OK result with a registered listener forwards the data and shows the "taken"
			// toast. A cancelled result shows the "not taken" toast, and other result codes show
			// nothing.
			if (resultCode == Activity.RESULT_OK) {

				Logger.log(TAG, "QR_code Activity returned OK result");
				if (qrListener != null) {
					qrListener.onActivityResult(requestCode, resultCode, data);
					try {
						// Toasts are skipped once the activity is destroyed, here and in every
						// branch below.
						if(!isDestroyed()) {
							AppToast.makeText(
									LayoutActivity.this,
									"@string/$qrServiceCodeIsTakenToast",
									StringResources.getInstance().getString("@string/$qrServiceCodeIsTakenToast"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					if (resultCode == Activity.RESULT_CANCELED && !isDestroyed()) {
						AppToast.makeText(this, "@string/$qrServiceCodeIsNotTakenToast",
								StringResources.getInstance().getString("@string/$qrServiceCodeIsNotTakenToast"), Toast.LENGTH_LONG)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Called for every QR result, OK or not, whenever a listener is set.
			if (qrListener != null){
				qrListener.onResultHandled();
			}

         // QR handlers are cleared after every QR result, so a new scan needs a fresh
         // registration.
         ServiceRegistry.getInstance().getQrHandlers().clear();

		} else if (requestCode == VideoCaptureService.REQUEST_CODE) {

			Logger.log(TAG, "Video Activity result");

			// The video data goes to the listener only on OK. Cancelled and other results both
			// show the "not taken" toast.
			if (resultCode == Activity.RESULT_OK) {
				Logger.log(TAG, "Video Activity returned OK result");
				if (videoListener != null) videoListener.onVideoCaptured(data);
				else {
					Logger.log(TAG, "videoListener is NULL!");
				}
				try {
					if(!isDestroyed()) {
						AppToast.makeText(this, "@string/$videoServiceVideoTakenToast",
								StringResources.getInstance().getString("@string/$videoServiceVideoTakenToast"),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				try {
					if(!isDestroyed()) {
						AppToast.makeText(this, "@string/$videoServiceVideoNotTakenToast",
								StringResources.getInstance().getString("@string/$videoServiceVideoNotTakenToast"),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else {
				try {
					if(!isDestroyed()) {
						AppToast.makeText(this, "@string/$videoServiceVideoNotTakenToast",
								StringResources.getInstance().getString("@string/$videoServiceVideoNotTakenToast"),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }

		} else if (requestCode == 4) {

			Logger.log(TAG, "Preference change request result");

			// The changed keys are copied and sorted ascending, so they are handled in key order.
			// Only MOCK_LOCATION, RESTART and REDRAW have an effect; other keys are ignored.
			if (PreferencesActivity.Companion.getChangedPreferences() != null) {

				List<Integer> preferenceBindings = new ArrayList<Integer>(PreferencesActivity.Companion.getChangedPreferences());
				Collections.sort(preferenceBindings);

				for (Integer prefKey : preferenceBindings) {
					switch (prefKey) {
					case PreferencesFragment.MOCK_LOCATION:
						GpsTrackingService.applyMockLocation(this);
						break;
					case PreferencesFragment.RESTART:

						// The activity finishes first. The toast uses the application context so
						// it can still show after finishing.
						finish();
						try {
							if(!isDestroyed()) {
								AppToast.makeText(getApplicationContext(), "@string/$inMsgCriticalPreferenceChanged",
										Html.fromHtml(StringResources.getInstance().getString("@string/$inMsgCriticalPreferenceChanged")).toString(), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The restart waits one second. It builds a task-restarting intent for the
						// launch activity and passes the current app id as EXTRA_TEXT.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = Intent.makeRestartActivityTask(getPackageManager()
								     .getLaunchIntentForPackage(getPackageName()).getComponent());
								i.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

								startActivity(i);
							}
						}, 1000);
						break;

					// Every cached view gets its strings re-resolved and its setting-change
					// actions run. launcherSettingsChanging stays true until one second after the
					// loop.
					case PreferencesFragment.REDRAW:
						/** re-draw the UI */
						launcherSettingsChanging = true;

						for (View v : ViewCache.getViews()) {
							if (v != null) {
								replaceStringResources(v);
								executeLauncherSettingChangeActions(v);
							}
						}

						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								launcherSettingsChanging = false;
							}
						}, 1000);
						break;
					}
				}

			}

			// Reset after every preferences result, so the next result starts from an empty set.
			PreferencesActivity.Companion.setChangedPreferences(null);

         // Document Upload
		} else if (requestCode == 8) {

			Logger.log(TAG, "Document request result");

			// On OK the data string is delivered. On any other result only the not-picked message
			// appears, and only when a listener is registered.
			if (resultCode == Activity.RESULT_OK && documentListener != null) {
				Logger.log(TAG, "Document returned OK result");
				String path = data.getDataString();
				documentListener.deliverResult(path);
			} else if (documentListener != null) {
				// Document picker has been canceled or it not available.
				documentListener.showNotPickedMessage();
			}

         // Gallery picker
		} else if(requestCode == 7) {

			Logger.log(TAG, "Gallery request result");

			if (resultCode == Activity.RESULT_OK) {
				Logger.log(TAG, "Gallery returned OK result");

				// The gallery returns a content URI, which is turned into a file path before
				// delivery.
				String path = DatabaseFiles.getPathFromUri(this, data.getData());

				if (photoService != null) photoService.deliverResult(path);
				else {
					Logger.log(TAG, "photoService is NULL!");
				}
			} else if (photoService != null) {
				photoService.onPhotoNotPicked();
			}

         // Signature capture
		} else if (requestCode == 5 ||
					requestCode == 6) {

			// Request code 5 feeds signatureWidget with the intent. Code 6 passes the
			// KEY_SIGNATURE_PATH extra to mediaActionWidget under SIGNATURE_DATA. The toast is
			// only built here and shown once at the end.
			Logger.log(TAG, "Signature request result");

			AppToast toast = null;

			if (resultCode == Activity.RESULT_OK) {

				Logger.log(TAG, "Signature returned OK result");
				if(requestCode == 5){
					if (signatureWidget != null) {
						signatureWidget.setIntPathToFile(data);
						signatureWidget.processFinish(null);
					}
				}else{
					if (mediaActionWidget != null) {
						Bundle bundle =new Bundle();
						bundle.putString("SIGNATURE_DATA", (String) data.getExtras().get("KEY_SIGNATURE_PATH"));
						mediaActionWidget.processFinish(bundle);
					}
				}

				try {
					if(!isDestroyed()) {
						toast = AppToast.makeText(this, "@string/$signatureServiceRecordedToast",
								StringResources.getInstance().getString("@string/$signatureServiceRecordedToast"),
								Toast.LENGTH_LONG);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					if(!isDestroyed()) {
						toast = AppToast.makeText(this, "@string/$signatureServiceNotRecordedToast",
								StringResources.getInstance().getString("@string/$signatureServiceNotRecordedToast"),
								Toast.LENGTH_LONG);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {

				// The destroyed check is repeated because the toast may have been built before the
				// state changed.
				if (toast != null && !isDestroyed()) {
					toast.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Unknown request codes are logged and otherwise ignored.
			Logger.log(TAG, "Unhandled activity result, request code " + requestCode);
		}

	}

	/**
	 * Opens the launcher settings; their changes are applied in onActivityResult (request 4).
	 */
	public void openPreferences() {
		// Always uses request code 4, which handleActivityResult treats as a preferences result.
		startActivityForResult(new Intent(this, PreferencesActivity.class), 4);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed here and never reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openPreferences();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When the last child of contentRoot is an ImageView, its bitmap is recycled, its drawable
	 * cleared and the view removed; true tells onBackPressed the press is consumed. With no
	 * children, getChildAt(-1) returns null and the result is false.
	 */
	public boolean removeTopImage() {
		// if the last child view is an image then remove it
		if (contentRoot != null) {

			if (contentRoot.getChildAt(contentRoot.getChildCount() - 1) instanceof ImageView) {

				ImageView bgImg = (ImageView) contentRoot.getChildAt(contentRoot.getChildCount() - 1);
				// recycle the bitmap
				if (((BitmapDrawable) bgImg.getDrawable()).getBitmap() != null) {
					((BitmapDrawable) bgImg.getDrawable()).getBitmap().recycle();
				}
				bgImg.setImageDrawable(null);
				contentRoot.removeViewAt(contentRoot.getChildCount() - 1);

				return true;
			}
		}

		return false;
	}

	/**
	 * Order: set backPressed, try removing a top image, run back actions for ALL and then HARDWARE
	 * scope, and only when no action set blockBack remove the widgets, change page and reload.
	 */
	@Override
	public void onBackPressed() {

		Logger.log(Logger.LogGroup.ACTIVITY, TAG, "onBackPressed()");
		Logger.log(Logger.LogGroup.ACTION, TAG, "actionSystemHierarchy:   onBackPressed() START");

		// Stays true until a touch-up or clearBackPressed resets it.
		backPressed = true;

		// check if a top image is present and remove it

		if (removeTopImage()) return;

		// Execute the UI widgets
		if (ActionResolver.getInstance() != null) {

			// Both scopes run on every back press, ALL first.
			ActionResolver.getInstance().runBackActions(this, ActionResolver.BackScope.ALL);

			ActionResolver.getInstance().runBackActions(this, ActionResolver.BackScope.HARDWARE);

			// If the execution of a 'back' action suspended the back action, do not change the page
			if (!ActionResolver.getInstance().blockBack) {
	
				// Remove the old layout
				ActionResolver.getInstance().removeLayoutWidgets(this);
	
				// Change Page
				goScreenBack();
	
				// The back load is prepared for the page that goScreenBack has just switched to.
				ActionResolver.getInstance().setupBackLoad(ActionResolver.getInstance().findCurrentView(this));
	
				ActionResolver.getInstance().backLoad(this);
	
				onScreenLeave();
	
			}

		}

		// Reset after every press, so a blocking back action suppresses only one press.
		ActionResolver.getInstance().blockBack = false;

		Logger.log(Logger.LogGroup.ACTION, TAG, "actionSystemHierarchy:   onBackPressed() END");
	}

	/**
	 * Sets up the NFC widgets of the page now current. Failures, for example a missing pager, are
	 * only printed.
	 */
	private void onScreenLeave() {

		try {
			View info = ViewCache.getView(viewPager.getCurrentView().getId());
			if(info!=null)ActionHandler.setupNfcWidgets(info);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * On the first page it removes the current page, clears the kiosk pending package and exits.
	 * Otherwise it removes the current page from cache and rootIds unless its index is still on
	 * screenStack, then pops the stack. Example: rootIds [10,20,30], current item 2 (id 30), stack
	 * [0]; index 2 is not on the stack, so 30 is removed, 0 is popped, and page 0 shows.
	 */
	public void goScreenBack() {

		try {

			// Starts at -1 so that, if reading the current id fails, the checks below use -1.
			Integer rootViewID = -1;

			if (viewPager != null) {

				// Nothing to return to
				if (viewPager.getCurrentItem() == 0) {

					try {
						// The background loader is stopped before the app closes.
						if(layoutThread.isAlive())layoutThread.interrupt();

						rootViewID = viewPager.getCurrentView().getId();
						// Retained views survive in ViewCache even when the app leaves this page.
						if(!ViewCache.isRetained(rootViewID)) ViewCache.removeView(rootViewID.intValue());
						// rootViewID is an Integer, so remove(Object) removes by value, not by
						// index.
						rootIds.remove(rootViewID);
						viewPager.setRootIds(rootIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Only the first screen name mapped to the id is removed. The loop breaks
					// right after removing, so it never keeps iterating a changed map.
					if (!ViewCache.isRetained(rootViewID)) {
						for (Map.Entry<String, Integer> entry : screenIds.entrySet()) {
							if (entry.getValue().intValue() == rootViewID.intValue()) {
								String key = entry.getKey();
								screenIds.remove(key);
								break;
							}
						}
					}

					KioskActivity.setPendingPackage((String)null);
					// The framework back handling runs first, then exitApp finishes the whole task
					// and unregisters the gateway.
					super.onBackPressed();

					try {
						exitApp();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					// go to previous page/view
					try {
						rootViewID = viewPager.getCurrentView().getId();

						// indexOf turns the view id into a page index, the kind of value
						// screenStack holds.
						if (!ViewCache.isRetained(rootViewID) && !screenStack.contains(rootIds.indexOf(rootViewID))) {
							ViewCache.removeView(rootViewID.intValue());
						}
						backPressed = true;
						// Screens whose index is still on the stack are only removed from the stack later
						if (!screenStack.contains(rootIds.indexOf(rootViewID))) {
							// The id is removed only when its page index is no longer on the
							// stack, otherwise popping would point at a shifted page.
							rootIds.remove(rootViewID);
							viewPager.setRootIds(rootIds);
						}
						if (!ViewCache.isRetained(rootViewID)) {
							for (Map.Entry<String, Integer> entry : screenIds.entrySet()) {
								if (entry.getValue().intValue() == rootViewID.intValue()) {
									String key = entry.getKey();
									screenIds.remove(key);
									break;
								}
							}
						}
					} catch (Exception e) {
						// Even after a failure the pager gets the current rootIds.
						viewPager.setRootIds(rootIds);
						e.printStackTrace();
					}

					if (screenStack.size() != 0) {

						Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view: goScreenBack() : " + screenStack);
						Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view: pagerStack before POP: " + LayoutActivity.instance.screenStack);
						// pop returns the index pushed last.
						viewPager.setCurrentItem(screenStack.pop().intValue());
						Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view: pagerStack after POP: " + LayoutActivity.instance.screenStack);

					} else {
						Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view: goScreenBack() forced to 0!");
						// With an empty stack the first page is shown.
						viewPager.setCurrentItem(0);
					}

					// The storage handler's context is cast to LayoutActivity for the flag update.
					Flags.update((LayoutActivity) StorageHandler.getInstance().getContext());
				}
			}

			onScreenLeave();

			// Login flags are refreshed only when the new page contains a GnLogin.
			if(hasLoginView()) {
				Flags.updateForLogin(this);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the request cache, finishes the task's activities, then unregisters the broadcast
	 * gateway and nulls it so later unregister calls skip it.
	 */
	public void exitApp() {

		// A new empty map replaces the static cache.
		RequestCache.entries = new HashMap<>();

		// Close activity
		if (PackageUtils.isAtLeastApi(16)) LayoutActivity.this.finishAffinity();
		else {
			LayoutActivity.this.finish();
		}
		if (broadcastGateway != null) {
			try {
				broadcastGateway.unregisterReceiver();
				broadcastGateway = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only when automation is enabled: an F1 key-down toggles the visibility of every
		// GnNfcEmulator and GnQrEmulator on the current page. The event still reaches the
		// superclass.
		if (Preferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.valueOf(false))) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_F1 &&
					event.getAction() == KeyEvent.ACTION_DOWN) {

				try {

               View root = ViewCache.getView(viewPager.getCurrentView().getId());

               List<View> allViews = ViewUtils.getAllViews(rootIds, root);
               List<View> nfcViews = new ArrayList<>();

               for(View v : allViews) {

                  if(!(v instanceof GnNfcEmulator) && !(v instanceof GnQrEmulator)) continue;

                  nfcViews.add(v);
               }

               for(View v : nfcViews) {
                  if (v.getVisibility() == View.VISIBLE) {v.setVisibility(View.GONE);}
                  else {v.setVisibility(View.VISIBLE);}
               }

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch-up clears backPressed, but only once a pager exists.
		if(viewPager!=null) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				backPressed = false;
			}
		}
		
		// Check for periphery touch and hide keyboard
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
		
			// Get the current focused view
			View v = getCurrentFocus();
			// A focused LinearLayout loses focus on any touch-down.
			if (v instanceof LinearLayout) {
				v.clearFocus();
			}else if (v instanceof EditText) {

				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);

				// A touch inside the focused EditText's visible rectangle is dispatched normally,
				// with no focus change.
				if (outRect.contains((int)ev.getX(), (int)ev.getY())){
					try {
						return super.dispatchTouchEvent(ev);
					} catch (Exception e) {
						return false;
					}
				}

				// Focus-lost handling applies only when the EditText's grandparent is a
				// GnEditText; otherwise the touch is dispatched as usual.
				if(!(v.getParent().getParent() instanceof GnEditText)){
					try {
						return super.dispatchTouchEvent(ev);
					} catch (Exception e) {
						return false;
					}
				}

				GnEditText gnEditText =(GnEditText)v.getParent().getParent();
				// Only for GnEditText widgets with an action on focus loss. A touch outside their
				// raw screen bounds clears focus and hides the keyboard, and the touch is still
				// dispatched below.
				if(gnEditText.isActionSetOnFocusLost()) {
					Rect b = new Rect();
					gnEditText.getGlobalVisibleRect(b);
					if (!b.contains((int)ev.getRawX(), (int)ev.getRawY())){
						gnEditText.clearFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		}
		
		try {
		
			// Exceptions thrown while dispatching are printed and the touch reports false.
			return super.dispatchTouchEvent(ev);
		
		} catch (Exception e) {
		
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	protected void onDestroy() {
		// The steps inside this try stop schedulers, threads and services. Any failure skips the
		// rest of them, but the listener, registry, database and executor shutdown after the try
		// always run.
		try {

			// Stopped first, before anything else is torn down.
			networkStatusChecker.stop();
			// Unregisters the receiver registered by registerInstallReceiver.
			DownloadUpdateApkService.INSTANCE.unregisterDownloadReceiver(this, networkReceiver);

			// A newer instance owns the update checks once it has replaced this one.
			if (instance == this) cancelUpdateChecks();

			// Notify the sync manager about the onDestroy handler
			StorageHandler.getInstance().getSyncManager().onDestroy();

			// Stop schedulers
			if (immediateSyncer != null) {
				// Pending ticks are removed. A worker thread that is already running can still
				// call scheduleNext, which schedules nothing once the activity is destroyed.
				immediateSyncer.removeMessages(0);
				// Nulling the reference keeps the handler from being reused once destroyed.
				immediateSyncer = null;
			}

			if (sessionRefresher != null) {
				sessionRefresher.removeMessages(0);
				sessionRefresher = null;
			}

			if (logFlusher != null) {
				logFlusher.removeMessages(0);
				logFlusher = null;
			}

			if (storageSyncer != null) {
				storageSyncer.removeMessages(0);
				storageSyncer = null;
			}

			// Stop the layout thread
			if (layoutThread != null && layoutThread.isAlive()) layoutThread.interrupt();
			// The interrupt only applies to a thread still running.
			layoutThread = null;

			try {
				// A failure while releasing views does not stop the remaining shutdown steps.
				releaseResources();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Disable loading
			destroyed = true;
			
			// Stop the Email service
			stopService(new Intent(this, EmailService.class));

			// Stop the background service
			ObrolioLauncherApplication.stopObrolioService();

			// Code that touches screenStack after this point finds it null.
			screenStack = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Notify all listeners about the onDestroy handler
		notifyLifecycle("destroy");
		/** Finish the Service Registry */
		ServiceRegistry.getInstance().stopAll();

		// Close the database manager
		DatabaseManager.close();

		// Shut down the executor
		ObrolioLauncherApplication.shutdownExecutor();

		// A newer instance may already have replaced this one.
		if (instance == this) instance = null;

		// The superclass runs after all shutdown steps, and the log line comes last.
		super.onDestroy();

		Logger.log(Logger.LogGroup.ACTIVITY, TAG, "onDestroy()");
	}

	/**
	 * Also called directly by the photo result handling with a changed configuration. It re-shows
	 * the same root view without reparsing, keeping the current page.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);

		Logger.log(Logger.LogGroup.ACTIVITY, TAG, "onConfigurationChanged()");

		// The keyboard is hidden before the content is detached.
		ActionHandler.hideKeyboard();

		// Later checks against currentOrientation, such as the one in loadLayouts, use this value.
		currentOrientation = config.orientation;

		// The root view is detached from its parent so setContentView can attach it again.
		// removeAllViews clears every child of that parent.
		if (this.rootView != null) {
			ViewGroup parent = (ViewGroup) this.rootView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
		}

		if (viewPager != null) {

			// rootIds is read by page index, so an empty list only logs an error and leaves the
			// content detached.
			if (rootIds.size() > 0) {

				// Get the current root view
				int rootViewID = rootIds.get(viewPager.getCurrentItem());

				// Find the ID of that view in screens hash table
				int goTo = -1;
				// goTo becomes the current root id when any screen maps to it, otherwise it stays
				// -1. The page index is then looked up again in rootIds; when it is not found the
				// current page stays.
				for (Map.Entry<String, Integer> entry : screenIds.entrySet()) {
					// The Integer value is unboxed for the comparison, so equal ids match.
					if (entry.getValue() == rootViewID) {
						goTo = (int) entry.getValue();
					}
				}

				// Go to that ID
				int page = rootIds.indexOf(goTo);
				// indexOf returns -1 when goTo is not in the list, so the current page stays.
				if (page < 0) page = viewPager.getCurrentItem();
				Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view : onConfigurationChanged() " + page);
				viewPager.setCurrentItem(page);

				// The same root view is set again; no layout is reparsed.
				setContentView(rootView);

				Flags.update((LayoutActivity) StorageHandler.getInstance().getContext());
			} else {
				Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Switching to view ERROR: onConfigurationChanged() rootIds size=0!");
			}

		}
	}

	/**
	 * @return the ssoUser
	 */
	public SsoUser getSsoUser() {
		// Created on first access, so this getter never returns null.
		if (ssoUser == null) {
			ssoUser = new SsoUser();
		}
		return ssoUser;
	}

	/** @param ssoUser
	 *            the ssoUser to set */
	public void setSsoUser(SsoUser ssoUser) {
		this.ssoUser = ssoUser;
	}

	/**
	 * @return the AG user
	 */
	public AgUserAndroid getAgUser() {
		// Same lazy creation as getSsoUser.
		if (agUser == null) {
			agUser = new AgUserAndroid();
		}
		return agUser;
	}

	/** @param agUser */
	public void setAgUser(AgUserAndroid agUser) {
		// Stores the user, hands its replication details to ReplicationService, updates the
		// anonymous-request user, and starts the update alarm at most once per activity.
		this.agUser = agUser;

		if(agUser.getReplicationDetails()==null){
			Logger.log(Logger.LogGroup.REPLICATION, TAG, "NO REPLICATION DETAILS!!!");
		}else{
			Logger.log(Logger.LogGroup.REPLICATION, TAG, "Replication details received");
		}
		// Assigned even when null, which clears earlier details.
		ReplicationService.replicationDetails = agUser.getReplicationDetails();
		try{
			Logger.log(Logger.LogGroup.REPLICATION, TAG, agUser.getCompany() + ": replication cookies received");
		}catch(Exception e){
			e.printStackTrace();
		}

		StorageHandler.updateAnonymousRequestsUser(agUser);

		// Initialize updates
		if (!updateReceiverStarted) {
			// updateReceiverStarted is an instance field, so each new activity runs this once for
			// its first user.
			UpdateAppAlarmReceiver receiver = new UpdateAppAlarmReceiver();
			UpdateAppAlarmReceiver.agUserAndroid = agUser;
			receiver.executeUpdate(this);
			updateReceiverStarted = true;
		}

	}

	/**
	 * @return the login data
	 */
	public LoginData getLoginData() {
		return loginData;
	}

	/** @param loginData */
	public void setLoginData(LoginData loginData) {
		this.loginData = loginData;
	}

	/**
	 * Created on demand; handleTicketIntent and releaseResources replace or clear it directly.
	 */
	public EnSpecialViews getSpecialViews() {
		if (specialViews == null) {
			specialViews = new EnSpecialViews();
		}
		return specialViews;
	}

	/**
	 * Returns the screen Id hash table
	 *
	 * @return screenIds
	 */
	public Hashtable<String, Integer> getScreenIds() {
		// Returns the live table, not a copy, so changes by the caller affect navigation.
		return this.screenIds;
	}

	/**
	 * Returns the screen Id hash table
	 *
	 * @return screenIds
	 */
	public Hashtable<String, Integer> getScreenIdMap() {
		// Returns the same table as getScreenIds.
		return this.screenIds;
	}

	/**
	 * Returns the screen Id list
	 *
	 * @return rootIds
	 */
	public ArrayList<Integer> getRootIds() {
		// Returns the live list used to index pager pages.
		return this.rootIds;
	}

	/**
	 * Returns the viewPager
	 *
	 * @param viewPagerPos
	 *            the index of the view pager
	 * @return FragmentViewPager
	 */
	public FragmentViewPager getViewPager(int viewPagerPos) {
		return viewPager;
	}

	@Override
	public void addServiceListener(ServiceListener listener) {
		// No duplicate check is made on this list.
		serviceListeners.add(listener);
	}

	/** Set when the last registered NFC service is reached during dispatch */
	public boolean lastNfcEntry = false;

	/**
	 * Walks NFC services in ascending key order. lastNfcEntry turns true just before the last
	 * entry's dispatch. Key -1 gets the intent only when a login view is shown; other keys only
	 * when more than one service exists. Example: {-1: A, 5: B} with a login view sends to both;
	 * {5: B} alone sends nothing.
	 */
	@Override
	public void handleNewIntent(Intent intent) {
		/** Notify the NFC service event listener */
		if (nfcServices != null) {

			int loopIndex = 0;

         // Reset at the start of every dispatch.
         lastNfcEntry = false;
			for (Map.Entry<Integer, NfcService> entry : nfcServices.entrySet()) {

				loopIndex++;

				// Set before passNfcIntent so the final service sees it true.
				if ((loopIndex) == nfcServices.size()) lastNfcEntry = true;

				// With a single registered service this condition can only pass for key -1 on a
				// login page.
				if ((this.hasLoginView() && (entry.getKey() == -1)) || (nfcServices.size() > 1 && entry.getKey() != -1)) {

					/** Check for nfcService object */
					if (entry != null && entry.getValue() != null) {
						entry.getValue().passNfcIntent(intent);
					} else {
						// A null service aborts the whole method, so the NFC connection below is
						// skipped too.
						Logger.log(Logger.LogGroup.EXCEPTION, TAG, "nfcService or nfcService.getValue() is NULL! Aborting!");
						/** Quit */
						return;
					}
				}
			}
		}

		/** Check for NFC handlers */
		if (ServiceRegistry.getInstance().getNfcHandlers() != null) {

			// The intent is also passed to the NFC connection when the registry holds NFC handlers
			// and an NFC connection.
			if (ServiceRegistry.getInstance().getConnections() != null
					&& ServiceRegistry.getInstance().getConnections().get(ActionHandler.InputType.NFC) != null) {
				((NfcConnection) ServiceRegistry.getInstance().getConnections().get(ActionHandler.InputType.NFC)).passNfcIntent(intent);
			} else {
				Logger.log(TAG, "Currently NFC service is not running. Not passing nfc event to listeners of nfc");
			}
		}
	}


	/**
	 * Add resume receiver
	 *
	 * @param listener
	 *            receiver to be added
	 */
	@Override
	public void addResumeReceiver(ResumeReceiver listener) {

		// Adding the same receiver twice keeps one entry.
		if (!resumeReceivers.contains(listener)) resumeReceivers.add(listener);
	}

	/**
	 * Notify all listeners about resume
	 */
	public void notifyResume() {

		// Called from onResume before the "resume" lifecycle event.
		for (ResumeReceiver ev : resumeReceivers)
			ev.onResumeReceived();
	}

	/**
	 * Implementations are notified by notifyLifecycle from onPause, onResume and onDestroy.
	 */
	public interface LifecycleListener {
		public void onDestroy();
		public void onPause();
		public void onResume();
	}

	// Lifecycle listeners
	private List<LifecycleListener> lifecycleListeners = Collections.synchronizedList(new ArrayList<LifecycleListener>());

	/**
	 * Duplicates are ignored.
	 */
	public void addLifecycleListener(LifecycleListener listener) {
		if (!lifecycleListeners.contains(listener)) {
			lifecycleListeners.add(listener);
		}
	}

	/**
	 * Accepts "resume", "pause" and "destroy"; any other name notifies nobody.
	 */
	public void notifyLifecycle(String eventName) {

		for (LifecycleListener l : lifecycleListeners) {
			switch (eventName) {
				case "resume":
					l.onResume();
					break;

				case "pause":
					l.onPause();
					break;

				case "destroy":
					l.onDestroy();
					break;
			}
		}
	}

	/**
	 * Add pause receiver
	 *
	 * @param listener
	 *            receiver to be added
	 */
	@Override
	public void addPauseReceiver(PauseReceiver listener) {

		// No duplicate check is made, so a receiver added twice is notified twice.
		pauseReceivers.add(listener);
	}

	/**
	 * Notify all listeners about pause
	 */
	public void notifyPause() {

		// Called from onPause after super.onPause.
		for (PauseReceiver ev : pauseReceivers)
			ev.onPauseReceived();
	}

	/**
	 * The key is the service's selected index, or viewId when that index is -1. A later service
	 * with the same key replaces the earlier one. The map is recreated after releaseResources
	 * nulled it, in the same ascending order.
	 */
	public void addNfcService(int viewId, NfcService service) {

		if (nfcServices == null) {
			nfcServices = Collections.synchronizedMap(new TreeMap<Integer, NfcService>());
		}

		int id = -1;

		if (service.getSelectedIndex() != -1) {
			id = service.getSelectedIndex();
		} else {
			id = viewId;
		}

		nfcServices.put(id, service);

	}

	/**
	 * Removes by key, the same key addNfcService chose.
	 */
	public void removeNfcService(int selectedIndex) {

		if (nfcServices != null) {
			nfcServices.remove(selectedIndex);
		}
	}

	/**
	 * Check if there are any active NFC Service
	 */
	public boolean hasActiveNfc() {
		// Returns false before any service is added or after releaseResources.
		if (nfcServices == null) return false;
		for (Map.Entry<Integer, NfcService> entry : nfcServices.entrySet()) {

			if (entry.getValue().isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases the used static resources
	 */
	private void releaseResources() {

		// Detaches and drops views, caches, listeners and widgets held by the activity. Every step
		// sits in one try, so an exception skips the remaining ones.
		try {

			if (broadcastGateway != null) {
				try {
					broadcastGateway.unregisterReceiver();
					broadcastGateway = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Closes the broadcast dispatch this activity registered with in onCreate.
			BroadcastsIntentHandler.close();

			if (rootView != null) {

				BitmapUtils.clearBackgrounds((ViewGroup) rootView);

				((ViewGroup) rootView).removeAllViews();
				rootView = null;
			}

			ViewCache.clearAll();

			// The list is emptied and given to the pager before being nulled, so the pager shows
			// no pages.
			if (rootIds != null) rootIds.clear(); 

			if (viewPager != null) {

				try {
					viewPager.setRootIds(rootIds);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rootIds = null;

			if (screenIds != null) {
				screenIds.clear();
				screenIds = null;
			}

			// Handled after the rootIds update above, which still needs the pager.
			if (viewPager != null) {
				viewPager.removeAllViews();
				viewPager = null;
			}

			if (layoutBuilder != null) {
				layoutBuilder.release();
				layoutBuilder = null;
			}

			if (contentRoot != null) {
				BitmapUtils.clearBackgrounds(contentRoot);
				contentRoot.removeAllViews();
				contentRoot = null;
			}

			// addNfcService creates a new map if one is added later.
			nfcServices = null;

			screenArgs = null;

			loadedXmlFiles = null;

			pendingMessage = null;

			if (pageData != null) {
				pageData.clear();
				pageData = null;
			}

			qrListener = null;
			photoService = null;
			videoListener = null;
			if (gpsServices != null) {
				gpsServices.clear();
				gpsServices = null;
			}
			signatureWidget = null;
			documentListener = null;

			mainHandler = null;
			specialViews = null;

			// The login widget's backgrounds are cleared and its children removed before the
			// reference is dropped.
			if (loginWidget != null) {
				BitmapUtils.clearBackgrounds(loginWidget);
				loginWidget.removeAllViews();
				loginWidget = null;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * The first switch maps the action to a code, and unknown actions keep -1 and do nothing. The
	 * second switch handles code 0, whose update dialog lives outside the first switch.
	 */
	@Override
	public void newBroadcastIntentArrived(Intent intent) {
		String action = intent.getAction();
		int intentCode = -1;

		switch (action) {

      case "com.obrolio.DB_UNAUTHORIZED": intentCode = 0; break;
      case "com.obrolio.OBROLIO_DISABLED":      intentCode = 1; break;
      case "com.obrolio.ACCOUNT_DISABLED":      intentCode = 2; break;
      case "com.obrolio.LAUNCHER_DISABLED":      intentCode = 3; break;
      case "com.obrolio.KEY_NETWORK_ON":      intentCode = 4; break;
      case "com.obrolio.KEY_NETWORK_OFF":     intentCode = 5; break;
		}

		switch (intentCode) {
			case 0: /** Unauthorized: the update dialog is shown below */
            break;

			case 1: /** Obrolio is disabled */
				// The stored user with the current user name is deleted, then an error dialog
				// appears.
				Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (INTENT_OBROLIO_DISABLED): " + getAgUser().getUserName());
				UserRepository.deleteUserByUserName(getAgUser().getUserName());
				DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxObrolioDisabled"), true, true);

				break;

			case 2: /** It is the user disabled */
				Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (INTENT_ACCOUNT_DISABLED): " + getAgUser().getUserName());
				UserRepository.deleteUserByUserName(getAgUser().getUserName());

				// The login is retried on the shared executor, by NFC when the login data holds an
				// NFC value and by user and password otherwise.
				if (getLoginData().getNfc() == null || getLoginData().getNfc().isEmpty()) {
					new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, loginWidget, 0, true, true).executeOnExecutor(
                  ObrolioLauncherApplication.getExecutor(),
                  new LoginData[]{getLoginData()});
				} else {
					new SsoLoginTask(SsoLoginTask.LoginType.NFC, loginWidget, 0, true, true).executeOnExecutor(
                  ObrolioLauncherApplication.getExecutor(),
                  new LoginData[]{getLoginData()});
				}

				break;

			case 3: /** It is the launcher */
				Logger.log(Logger.LogGroup.DATABASE, TAG, "User will be deleted (INTENT_LAUNCHER_DISABLED): " + getAgUser().getUserName());
				UserRepository.deleteUserByUserName(getAgUser().getUserName());
				DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxLauncherDisabled"), true, true);

				break;

			case 4: /** Network ON */
				// The connection is recorded as Wi-Fi or mobile and uploaded with the next update
				// check.
				NetworkEventCache.add(NetworkEventRecord.EventType.CONNECTED, DeviceInfo.isWifiConnected() ? NetworkEventRecord.NetworkType.WIFI : NetworkEventRecord.NetworkType.MOBILE, null);

				// An empty serial number means device setup has not completed, so the initializer
				// runs again.
				if (DeviceIds.getSerialNumber().equals("")) {
					new AppInitializer(this).initialize();
				}

				// Skipped for the default app. Sync runs only with a logged-in widget and a known
				// user, and the follow-up check runs only while incomplete.
				if (StorageHandler.getInstance() != null && !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {

					if (loginWidget != null && loginWidget.isLoginStatus() &&
						StorageHandler.getInstance() != null && agUser != null) {

						StorageHandler.getInstance().getSyncManager().sync();

						// Check whether a follow up has happened
						if (!loginWidget.isFollowUpCheckComplete()) {
							loginWidget.checkfollowUpUserData();
						}
					}
				}

				break;

			case 5: /** Network OFF */
				// Disconnects are recorded with no network type.
				NetworkEventCache.add(NetworkEventRecord.EventType.DISCONNECTED, NetworkEventRecord.NetworkType.NONE, null);
				break;

			default:
		}

		switch (intentCode) {

         case 0:  // DB_UNAUTHORIZED

				// isGoogleRepo defaults to true. In that case OK opens the store details page in a
				// new task and finishes this activity.
				if (Preferences.getBoolean("isGoogleRepo", Boolean.valueOf(true))) {
					// Ensures only one update dialog is shown at a time.
					if(updateDialog == null || !updateDialog.isShowing()) {

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								this);
						dialog.setMessage(Html.fromHtml(StringResources.getInstance().getString(
								"@string/$msgBoxUpdateLauncher"))).setCancelable(false)
								.setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxErrorDialogOk"),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri
														.parse("market://details?id=com.obrolio"));
												i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(i);
												LayoutActivity.this.finish();
											}
										});
						updateDialog = dialog.create();
						try {
							updateDialog.show();
							if (loginWidget != null) {
								// Any open push-disabled dialog of the login widget is closed once
								// the update dialog is shown.
								loginWidget.dismissPushDisabledDialog();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					// Other repositories get a dialog whose button triggers
					// registerInstallReceiver.
					if (updateDialog == null || !updateDialog.isShowing()) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								this);
						dialog.setMessage(Html.fromHtml(StringResources.getInstance().getString("@string/$msgBoxUpdateLauncherObrolio")))
								.setCancelable(false).setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxErrorDialogOk"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// handled by the click listener set when the dialog is shown
									}
								});
						updateDialog = dialog.create();
						updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialogInterface) {
								AlertDialog alertDialog = updateDialog;
								Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
								// Replacing the button's listener after show means a press runs
								// registerInstallReceiver without dismissing the dialog, since the
								// built-in dismiss is bypassed.
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										registerInstallReceiver();
									}
								});
							}
						});
						try {
							updateDialog.show();
							if(loginWidget != null){
								loginWidget.dismissPushDisabledDialog();
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}

				}

				break;

			default:
		}

	}

	/**
	 * Each screen id is looked up inside the given page root. Only GnAppManager views stop their
	 * checks, and any failure is printed.
	 */
	private void stopUserChecks(View uiRoot, Hashtable<String, Integer> screenIDs) {
		try {
			for (Map.Entry<String, Integer> entry : screenIDs.entrySet()) {
				View viewByID = uiRoot.findViewById(entry.getValue());
				if (viewByID != null) {
					if (viewByID instanceof GnAppManager) {
						((GnAppManager) viewByID).stopContinuousUserChecks();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of stopUserChecks: GnAppManager views found in the page root start continuous user
	 * checks on themselves.
	 */
	private void startUserChecks(View uiRoot, Hashtable<String, Integer> screenIDs) {

		try {
			for (Map.Entry<String, Integer> entry : screenIDs.entrySet()) {

				View viewByID = uiRoot.findViewById(entry.getValue());
				if (viewByID != null) {
					if (viewByID instanceof GnAppManager) {
						((GnAppManager) viewByID).startContinuousUserChecks(viewByID);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Periodically sends the network history to the backend and applies app updates
	 */
	public void startUpdateChecks() {

		// Subscribes only when no subscription exists. The interval fires at once and then every
		// 75 seconds on RxJava's computation scheduler, so this work runs off the main thread.
		if (updateSubscription == null) {

			updateSubscription = io.reactivex.Observable.interval(0L, 75L, TimeUnit.SECONDS).subscribe(

					new Consumer<Long>() {
						@Override
						public void accept(Long t) {

							try {

								// Ticks before a non-empty ticket exists do nothing.
								if (ssoUser == null || ssoUser.getTicket() == null || ssoUser.getTicket().equals("")) return;
								UserDeviceNetworkHistory hystory = new UserDeviceNetworkHistory();
								// Each cached event becomes a NetworkEvent with localized type
								// names. A failing event is skipped from the upload.
								HashSet<NetworkEventRecord> events = NetworkEventCache.getAll();

								for (NetworkEventRecord event : events) {
									try {
										hystory.add(new NetworkEvent(
										StringResources.getInstance().getString(
										event.getEventType().getResourceKey()),
										Long.valueOf(event.getTimestamp()),
										event.getDetails(),
										StringResources.getInstance().getString(event.getNetworkType().getResourceKey())
									));

									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// Posts the history with the ticket. The response holds the user
								// with its applications.
								AgUserAndroid userData =
								AgUserService.postAgUserHistory(
									ServerEndpoints.getServerConfigForPath(
									"api/ag/user" +
									"?launcherVersion=" + String.valueOf(DeviceInfo.appVersionCode()) +

									"&deviceSerialNumber=" + DeviceIds.getSerialNumber() +
									"&androidApiVersion=" + Build.VERSION.SDK_INT +
									"&doTrack=true").getUrl(),
									hystory, ssoUser.getTicket());

								Logger.log(Logger.LogGroup.INFO, TAG,
								"UpdateSystemDevicesTable: " + "api/ag/user" +
								"?launcherVersion=" + String.valueOf(DeviceInfo.appVersionCode()) +

								"&deviceSerialNumber=" + DeviceIds.getSerialNumber() +
								"&androidApiVersion=" + Build.VERSION.SDK_INT +
								"&doTrack=true");

								// A null response keeps the cache, so events are sent again on the
								// next tick.
								if (userData != null) {

                           // Remove sent events from cache
									for (NetworkEventRecord event : events) {
										NetworkEventCache.remove(event.getId());
									}

									// Updates are checked only after a successful upload.
									applyAppUpdate(userData);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						/**
						 * If a newer version of the current app exists on the backend then deploy it immediately
						 *
						 * @param localUser
						 */
						private void applyAppUpdate(AgUserAndroid localUser) {

							// Finds the application named like the current app id. Its backend
							// version and the local app_version from common.xml are both parsed as
							// doubles; a larger backend value deploys it, for example 1.3 against
							// 1.2.
							for (AgAppAndroid app : localUser.getApplications()) {

								if (app.getName().equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {

                           try {

										double launcherAppVal = Double.parseDouble(
                              XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml"), "app_version"));

										double dbAppVal = Double.parseDouble(app.getVersion());

										if (dbAppVal > launcherAppVal) {

											// Deployment is posted to the main looper, since this
											// method runs on the interval's thread.
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {

                                 LoginDataUtils.prepareAppUpdate(app);

                                 ZipConfigDeployer.deployLocalZip(
                                   StorageHandler.getInstance().createQueryService("system").
                                   getAppArchive(app.getName()), true);
												}
											});

										}

                           } catch(Exception e) {
                              e.printStackTrace();
                           }

									// Only the first matching application is checked, whether or
									// not it was updated.
									break;
								}
							}

						}

					});
		}
	}

	/**
	 * Stops the periodic update checks
	 */
	private void cancelUpdateChecks() {

		// Disposing stops further ticks. Clearing the field lets startUpdateChecks subscribe
		// again.
		if (updateSubscription != null) {
			try {
				updateSubscription.dispose();
				updateSubscription = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

   /**
    * Re-resolves texts recursively. A GnLanguageChange handles itself, and its children are not
    * visited. A TextView loses any error and, when its tag map holds "android:text", gets that
    * string resolved again. Other ViewGroups recurse into each child.
    */
   public static void replaceStringResources(View v) {
		if (v instanceof GnLanguageChange) {
			((GnLanguageChange) v).onLanguageChange();
		} else if (v instanceof TextView) {
			TextView tv = (TextView) v;
			
			//remove any error (to avoid the bug for icon in edit text)
			tv.setError(null);
			
			//change text
			if (tv.getTag() != null && tv.getTag() instanceof HashMap) {

				HashMap<?, ?> tags = (HashMap<?, ?>) tv.getTag();
				String text = (String) tags.get("android:text");
				if (text != null) {
					tv.setText(Html.fromHtml(StringResources.getInstance().getString(text)));
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int l = vg.getChildCount();
			for (int i = 0; i < l; i++) {
				replaceStringResources(vg.getChildAt(i));
			}

		}
	}
   
   /**
    * Expects the tag to be a HashMap or null. A "gn:event_onLauncherSettingChange" entry is
    * resolved as an action for this view; views without it are skipped.
    */
   public static void executeLauncherSettingChangeActions(View v) {
		HashMap<?, ?> tags = (HashMap<?, ?>) v.getTag();
		if (tags != null) {
			String actionTag = (String) tags.get("gn:event_onLauncherSettingChange");
			if (actionTag != null) {
				TreeNode tn = new TreeNode("gn:event_onLauncherSettingChange", actionTag);
				ActionResolver.getInstance().resolveAction(tn, v);
			}
		}
	}

	/**
	 * Simulates an NFC scan through GnNfcEmulator for automation.
	 */
	public void automationNfcScan(String machinePrefix, String nfcTagCode){
		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - automationNfcScan started");
		GnNfcEmulator.nfcScanSimulate(this, LayoutActivity.class, machinePrefix, nfcTagCode);
	}

	/**
	 * Uses the first GnQrEmulator found on the current page: it fills the code into its text field
	 * and clicks its dispatch button.
	 */
	public void automationQRScan(String qrCode){
		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - automationQRScan(qrCode) started");

		View root = ViewCache.getView(viewPager.getCurrentView().getId());

		List<View> views = ViewUtils.getAllViews(rootIds, root);

		GnQrEmulator qcWidget = null;
		for (View view : views) {
			if (view instanceof GnQrEmulator) {
				qcWidget = (GnQrEmulator) view;
				break;
			}
		}

		if (qcWidget != null) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - GnQrEmulator widget found, executing qr scan");

			qcWidget.getEditText().setText(qrCode);
			qcWidget.getBtnQrDispatch().callOnClick();

		} else {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - no GnQrEmulator widget found");
		}
	}

	/**
	 * Same simulated scan, but for the widget with the given id on the current page; a missing
	 * widget or wrong type aborts with a log line.
	 */
	public void automationQRScan(String widgetId, String qrCode){
		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - automationQRScan(screenWidgetId,qrCode) started");

		View root = ViewCache.getView(viewPager.getCurrentView().getId());

		View qrView = ViewUtils.findView(root, widgetId);

		if (qrView == null) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - target widget not found, aborting.");
			return;
		}

		if (!(qrView instanceof GnQrEmulator)) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - target widget is not GnQrEmulator, aborting.");
			return;
		}

		GnQrEmulator nfcWidget = (GnQrEmulator) qrView;

		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - GnQrEmulator widget found, executing qr scan");
		nfcWidget.getEditText().setText(qrCode);
		nfcWidget.getBtnQrDispatch().callOnClick();
	}

	/**
	 * Sets a GnDatePicker's value from a text date. A missing widget, wrong type or unparsable
	 * text aborts with a log line.
	 */
	public void automationGnDatePicker(String widgetId, String date){
		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - automationGnDatePicker started");

		View root = ViewCache.getView(viewPager.getCurrentView().getId());

		View dobWidget = ViewUtils.findView(root, widgetId);

		if (dobWidget == null) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - target widget not found, aborting.");
			return;
		}

		if (!(dobWidget instanceof GnDatePicker)) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - target widget is not GnDatePicker, aborting.");
			return;
		}

		Date dob;
		try {
			// The pattern expects a month abbreviation, a two-digit day and a four-digit year,
			// parsed in the device's default locale.
			dob=new SimpleDateFormat("MMM-dd-yyyy").parse(date);
		} catch (ParseException e) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - invalid date value, aborting.");
			e.printStackTrace();
			return;
		}

		// The date is stored as epoch milliseconds.
		DtDate dobValue =new DtDate(Long.valueOf(dob.getTime()));

		GnValue value =new GnValue();

		value.setDatatype(DataType.DATE);
		value.setValue(dobValue);

		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - GnDatePicker widget found, changing the value");

		((GnDatePicker) dobWidget).setData(value);

	}

	/**
	 * Only TEXT variables can be set; the value is written through DataService.
	 */
	public void automationSetVariable(String varName, String text){
		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - automationSetVariable started");
		Variable var = StorageHandler.getInstance().getVariables().get(varName);

		if (var == null) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - variable not found, aborting.");
			return;
		}

		if (var.getType() != DataType.TEXT) {
			Logger.log(Logger.LogGroup.OTHER, TAG, "automation - supported variables only of type TEXT, aborting.");
			return;
		}

		GnValue value =new GnValue();
		value.setDatatype(DataType.TEXT);
		value.setValue(new DtText(text));

		DataService.setValueToTarget(var, value);
		Logger.log(Logger.LogGroup.OTHER, TAG, "automation - variable \"" + varName + "\" value changed to: " + text);
	}

	// Scheduler to refresh the session
	class SessionRefreshHandler extends Handler {

		/**
		 * Each tick runs on a new thread. With a ticket, user data is requested again and the next
		 * tick follows in 5 minutes. Without one, a user is built from the login data by JSON or
		 * NFC login, and the next try follows in 30 seconds.
		 */
		@Override
		public void handleMessage(Message msg) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (ssoUser != null && ssoUser.getTicket() != null) {

							new SsoUserRequest(
								null, 1, ssoUser.getTicket()).
								executeOnExecutor(
								ObrolioLauncherApplication.getExecutor(),
								new String[]{
									ServerEndpoints.getServerConfigForPath("api/ag/user" + "?launcherVersion=" + String.valueOf(DeviceInfo.appVersionCode()) + "&deviceSerialNumber=" + DeviceIds.getSerialNumber() + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl()});

							scheduleNext(5 * 60 * 1000);
						} else {

							if (loginData != null) {

								if (loginData.getNfc() == null || loginData.getNfc().equals("")) {
									setSsoUser(SsoUserMapper.loginJson(new SsoUser(), loginData)); 
								} else {
									setSsoUser(SsoUserMapper.loginNfc(new SsoUser(), loginData)); 
								}

							}
							scheduleNext(30 * 1000);

						}
					} catch (Exception e) {
						e.printStackTrace();
						// After an exception the next run is 30 s later.
						scheduleNext(30 * 1000);
					}
				}
			}).start();
		}

		/**
		 * Does nothing once destroyed. Removing the pending tick first keeps at most one queued,
		 * and sending from worker threads is allowed by Handler.
		 */
		public void scheduleNext(long millis) {
			if (LayoutActivity.this.isDestroyed()) return;
			this.removeMessages(0);

			sendMessageDelayed(obtainMessage(0), millis);
		}
	};

	// Scheduler to execute immediate sync queries
	class ImmediateSyncHandler extends Handler {

		/**
		 * Each tick processes "IMMEDIATELY" events on a new thread, then schedules the next run 30
		 * seconds after that run ends.
		 */
		@Override
		public void handleMessage(Message msg) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					 new CommandExecutor().processEvent("IMMEDIATELY");
					scheduleNext(30 * 1000);
				}
			}).start();


		}

		/**
		 * Same guard as the other schedulers: no ticks after destruction and at most one queued.
		 */
		public void scheduleNext(long millis) {
			if (LayoutActivity.this.isDestroyed()) return;
			this.removeMessages(0);

			sendMessageDelayed(obtainMessage(0), millis);
		}
	};

	// Scheduler to flush the traffic log
	class LogFlushHandler extends Handler {

		/**
		 * Each tick flushes the traffic log on a new thread and schedules the next one 30 seconds
		 * after it finishes.
		 */
		@Override
		public void handleMessage(Message msg) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					// flush out traffic log
					TrafficLogger.logTraffic("");

					scheduleNext(30 * 1000);
				}
			}).start();


		}

		/**
		 * Same single-pending-tick rule as the other schedulers.
		 */
		public void scheduleNext(long millis) {
			if (LayoutActivity.this.isDestroyed()) return;
			this.removeMessages(0);

			sendMessageDelayed(obtainMessage(0), millis);
		}
	};


	// Scheduler to update the activity flags
	class StorageSyncHandler extends Handler {

		/**
		 * Each tick updates the activity flags on a new thread and schedules the next one 30
		 * seconds after it ends.
		 */
		@Override
		public void handleMessage(Message msg) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					Flags.update(LayoutActivity.this);
					scheduleNext(30 * 1000);
				}
			}).start();


		}

		/**
		 * Stops rescheduling once the activity is destroyed.
		 */
		public void scheduleNext(long millis) {
			if (LayoutActivity.this.isDestroyed()) return;
			this.removeMessages(0);

			sendMessageDelayed(obtainMessage(0), millis);
		}
	};


}
