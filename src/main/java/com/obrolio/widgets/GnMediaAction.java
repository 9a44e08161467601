/*
 * Implements a layout widget that captures or picks media (photo, gallery image, video, audio,
 * document or signature) and keeps the collected addresses as a DtMedia value with a visible
 * "#count" counter. A settings string for gn:s_actionType maps through layoutConfigurationMap to
 * one of the SOURCE_VAL codes. configureAction then labels the buttons and creates the matching
 * capture service. Capture services report back through processFinish or recordingStopped, which
 * append to storedPaths, while setData and getData load and export the same list. onSetTagComplete
 * must bind the buttons and counter before any setting that writes to them, and
 * onAllMethodsInvoked pushes the GPS options to the photo service after the settings are applied.
 */
package com.obrolio.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.services.AudioRecorder;
import com.obrolio.services.DocumentPicker;
import com.obrolio.services.PhotoService;
import com.obrolio.services.VideoCaptureService;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.PermissionUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A LinearLayout whose children come either from a configured or per-type custom layout file or
 * from the built-in widget_en_mediaaction layout; the type and behaviour are driven by tag
 * settings and the listener callbacks it implements.
 */
public class GnMediaAction extends LinearLayout implements ProcessFinishListener, GnLanguageChange, GnWidgetLifeCycle, AudioRecorder.RecordingListener, GnWidgetDataChanges {

    /**
     * Primary button that starts the capture for the current action type; bound in
     * onSetTagComplete from the default or custom layout.
     */
    Button button;

    /**
     * Secondary button, used only by the photo-or-gallery type to pick from the gallery; hidden
     * for every other type, and replaced by a detached Button when a custom layout lacks it.
     */
    Button button2;

    private static String TAG = GnMediaAction.class.getName();
    /**
     * Resolver for configured actions; stays null until setGlobalEventHandlerReference, and every
     * call site checks it before resolving.
     */
    private ActionResolver glEvHandler;
    /**
     * Set only by the first constructor and passed to VideoCaptureService; the attribute-set
     * constructor leaves it at 0.
     */
    private int orientation;
    /**
     * Tag key of the action run by onGalleryPhotoDeleted; invokeObrolioMethod accepts it without
     * doing anything because the value is read from the tag when needed.
     */
    public final static String ACTION_SET_AFTER_GALLERYPHOTO_DELETED = "gn:act_setAfterGalleryPhotoDeleted";


    /**
     * Resource key of the text shown on the first button; onLanguageChange re-resolves it, and
     * null means the label is left alone.
     */
    String buttonStringReferenceId;

    /**
     * Tag key of the action resolved 500 ms after processFinish receives a result.
     */
    public static String ACTION_SET_AFTER_MEDIA_TAKEN = "gn:act_setAfterMediaTaken";

    /**
     * Tag key of the action resolved at the start of each first-button click, before any limit or
     * permission check.
     */
    public static String ACTION_SET_ON_MEDIA_ACTION_CLICK = "gn:act_onMediaActionClick";

    String button2StringReferenceId;


    /**
     * The SOURCE_TYPE strings are the accepted values of gn:s_actionType and the keys of
     * layoutConfigurationMap; "signature" is added there as a literal.
     */
    private static String SOURCE_TYPE_PHOTO = "photo";

    private static String SOURCE_TYPE_GALLERY = "gallery";

    private static String SOURCE_TYPE_PHOTO_OR_GALLERY = "photogallery";

    private static String SOURCE_TYPE_DOCUMENT = "document";

    private static String SOURCE_TYPE_AUDIO = "audio";

    private static String SOURCE_TYPE_VIDEO = "video";

    /**
     * Resolved text from gn:buttonText; when set, the signature type keeps it instead of applying
     * its default label.
     */
    String buttonText;

    public final static String LAYOUT_SIGNATURE_VARIABLE_ID = "LAYOUT_SIGNATURE_VARIABLE_ID";


    private Context context;
    /**
     * Codes stored in actionType and returned by layoutConfiguration; comparisons with == on these
     * Integer objects unbox against the int field.
     */
    public static final Integer SOURCE_VAL_PHOTO = 0;
    public static final Integer SOURCE_VAL_VIDEO = 1;
    public static final Integer SOURCE_VAL_AUDIO = 2;
    public static final Integer SOURCE_VAL_GALLERY = 3;
    public static final Integer SOURCE_VAL_PHOTO_OR_GALLERY = 4;
    public static final Integer SOURCE_VAL_DOCUMENT = 5;
    public static final Integer SOURCE_VAL_SIGNATURE = 6;
    /**
     * Current source code; until gn:s_actionType is applied it keeps the int default 0, which
     * equals SOURCE_VAL_PHOTO.
     */
    private int actionType;

    private PhotoService photoService;


    /**
     * Map from action-type string to SOURCE_VAL code, built once by createView in both
     * constructors.
     */
    Map layoutConfigurationMap;

    TextView textView;

    boolean isRequired = false;

    /**
     * Single-value mode: when true, addTakenMedia replaces the list instead of appending.
     */
    boolean mode = false;

    private Drawable backgroundPhoto;

    private Drawable backgroundPhotoPressed;

    private VideoCaptureService videoService;

    private DocumentPicker documentService;

    private AudioRecorder audioService;

    /**
     * When true, setupWidget clears the first button's label and the audio start and stop labels
     * are not applied.
     */
    private boolean hidePhotoText;

    /**
     * Either an integer literal or a reference resolved at read time by getMinRequiredItems; "-1"
     * is the default.
     */
    String minRequiredItems = "-1";

    /**
     * Upper bound for captured files; configureAction passes the gn:maxFileSize tag value to
     * PhotoService.setJpegQuality.
     */
    private int maxFileSize = 100;

    /**
     * GPS and timestamp embedding options, stored by invokeObrolioMethod and forwarded to the
     * photo service in onAllMethodsInvoked.
     */
    boolean isPhotoGPSAndTimestampEmbedded;


    float photoGPSAndTimestampFontSize;

    boolean forceGpsReception;

    /**
     * With forceGpsReception, a positive value makes the photo path show the GPS dialog when GPS
     * is off.
     */
    long gpsMaximumWaitingTime;

    /**
     * Maximum number of stored items, as literal or reference; read through getMaxMediaTaken,
     * where 0 disables the limit.
     */
    String maxMediaTaken = "1";

    String fileNameColumn = null;

    /**
     * Address of the recording in progress; set by recordAudio and completed or removed by
     * recordingStopped.
     */
    MediaAddress singleAudioRecoringHolder = null;

    /**
     * Collected media addresses; null until the first capture or setStoredPaths.
     */
    private DtMedia storedPaths;

    /**
     * Only the configuration map is built here; child views are created later in onSetTagComplete.
     */
    public GnMediaAction(Context context, final int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    /**
     * Inflation constructor; orientation stays 0 for video capture.
     */
    public GnMediaAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }


    public void sets_actionType(SpannableStringBuilder s_actionType) {
        // The configured string must be a key of layoutConfigurationMap; an unknown key is logged
        // and ignored. configureAction writes to textView and button, so onSetTagComplete must
        // have bound them before this setting is applied.
        if (layoutConfigurationMap.get(s_actionType.toString()) == null) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unknown gn:s_actionType " + s_actionType);
            return;
        }
        // The map holds Integer values, so the cast unboxes, e.g. "video" gives 1.
        this.actionType = (int) layoutConfigurationMap.get(s_actionType.toString());
        configureAction();
    }

    /**
     * Sets single-value mode, which later makes addTakenMedia keep at most one address.
     */
    public void setsingleValueMode(boolean mode) {
        this.mode = mode;
    }


    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setFileNameColumn(String fileNameColumn) {
        this.fileNameColumn = fileNameColumn;
    }


    /**
     * An integer literal is parsed directly, e.g. "3" gives 3; otherwise the string is resolved to
     * a target whose NUMBER value is rounded, so 2.6 gives 3. A missing target, a null value or a
     * non-NUMBER type each log and return -1.
     */
    public int getMinRequiredItems() {
        if (NumberUtils.isInteger(minRequiredItems)) {
            return Integer.valueOf(minRequiredItems);
        } else {
            Object target = ActionHandler.resolveOrLiteral(this, minRequiredItems);
            GnValue value = null;
            if (target != null) {
                value = DataService.getValueFromTarget(target);
            }
            if (value == null) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "minRequiredItems target is not found. Returning -1.");
                return -1;
            }
            if (value.getValue() == null) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "minRequiredItems value in target is null. Returning -1.");
                return -1;
            }
            if (value.getDatatype() != DataType.NUMBER) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Invalid target provided, target must be of type NUMBER. Returning -1.");
                return -1;
            }
            return (int) Math.round(value.getValue(DtNumber.class).getNumber());
        }

    }

    /**
     * Handles the first button: resolves the configured click action, then branches on actionType
     * and starts the matching capture unless the item limit is reached.
     */
    private void buttonOneActions() {

        if (ArrayUtils.hasTagKey(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK, getTag())) {
            final TreeNode action = new TreeNode(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK, ArrayUtils.getTagValue(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK, getTag()));
            if (glEvHandler != null) glEvHandler.resolveAction(action, GnMediaAction.this);
        }

        if (actionType == SOURCE_VAL_PHOTO) {

            // The empty branch is intended, because isMaximumMediaReached has already shown the
            // error dialog.
            if (isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")) {

            } else {
                // The capture runs only when requestPermissions returns true; otherwise this click
                // does nothing more.
                if (PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA})) {
                    // A photo is taken when GPS is on, or when neither forceGpsReception nor a
                    // positive wait time asks for GPS; e.g. force false and wait 0 takes the photo
                    // with GPS off, while wait 5000 with GPS off shows the GPS dialog.
                    if (ActionHandler.isGpsEnabled(null, null) || !(forceGpsReception || gpsMaximumWaitingTime > 0)) {
                        photoService.takePhoto();
                    } else {
                        DialogHelper.showGpsModuleDialog();
                    }

                }
            }
        } else if (actionType == SOURCE_VAL_VIDEO) {

            if (isMaximumMediaReached("@string/$msgBoxMaxVideosTaken")) {

            } else {
                if (PermissionUtils.requestPermissions(105, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
                    videoService.startCapture();
                }
            }
        } else if (actionType == SOURCE_VAL_AUDIO) {
            // Recording starts only when the recorder exists and is idle; a click while recording
            // does not start another.
            if (audioService != null && !audioService.isRecording()) {
                if (isMaximumMediaReached("@string/$msgBoxMaxAudiosTaken")) {
                } else {
                    if (PermissionUtils.requestPermissions(104, new String[]{Manifest.permission.RECORD_AUDIO})) {
                        // The recording flag is set first because recordAudio only acts while
                        // isRecording is true.
                        audioService.setRecording(true);
                        audioService.beginRecording();
                        recordAudio();
                    }
                }
            }
        } else if (actionType == SOURCE_VAL_GALLERY) {
            if (isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken")) {
            } else {
                // Gallery picking goes straight to the photo service without a permission request.
                photoService.pickPhoto();
            }

        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            // For photo-or-gallery the first button always takes a photo, without the GPS check of
            // the photo type; the gallery pick is on the second button.
            if (isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")) {
            } else {
                if (PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA})) {
                    photoService.takePhoto();
                }
            }
        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            if (isMaximumMediaReached("@string/$msgBoxMaxDocumentsTaken")) {
            } else {
                // The document picker needs no permission request here.
                documentService.startPicker();
            }

        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            if (isMaximumMediaReached("@string/$msgBoxMaxSignaturesTaken")) {

            } else {
                // With gn:layoutSignature set, the signature is captured by opening that layout
                // through gn:act_toLayoutClick; otherwise the CaptureSignature activity is started
                // for result with request code 6.
                if (ArrayUtils.hasTagKey("gn:layoutSignature", getTag())) {
                    TreeNode action = new TreeNode();
                    action.setKey("gn:act_toLayoutClick");
                    action.setValue(ArrayUtils.getTagValue("gn:layoutSignature", getTag()));
                    if (glEvHandler != null) glEvHandler.resolveAction(action,this);
                } else {
                    ((LayoutActivity) context).setMediaActionWidget(this);
                    Intent intent = new Intent(context, CaptureSignature.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ((Activity) context).startActivityForResult(intent, 6);
                }
            }
        }
    }

    /**
     * Handles the second button; only photo-or-gallery reacts, picking an image under the gallery
     * limit.
     */
    private void buttonTwoActions() {

        if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            if (isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken")) {
            } else {
                photoService.pickPhoto();
            }
        }
    }

    /**
     * Same resolution as getMinRequiredItems, but every failure returns 1, e.g. "2" gives 2 and a
     * missing target gives 1.
     */
    public int getMaxMediaTaken() {
        if (NumberUtils.isInteger(maxMediaTaken)) {
            return Integer.valueOf(maxMediaTaken);
        } else {
            Object target = ActionHandler.resolveOrLiteral(this, maxMediaTaken);
            GnValue value = null;
            if (target != null) {
                value = DataService.getValueFromTarget(target);
            }
            if (value == null) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "maxMediaTaken target is not found. Returning 1.");
                return 1;
            }
            if (value.getValue() == null) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "maxMediaTaken value in target is null. Returning 1.");
                return 1;
            }
            if (value.getDatatype() != DataType.NUMBER) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Invalid target provided, target must be of type NUMBER. Returning 1.");
                return 1;
            }
            return (int) Math.round(value.getValue(DtNumber.class).getNumber());
        }

    }

    /**
     * The limit is reached when the stored count is at least the maximum and the maximum is not 0;
     * e.g. with a maximum of 2 and two stored items the dialog for resourceKey is shown and true
     * is returned. With nothing stored it returns false.
     */
    private boolean isMaximumMediaReached(String resourceKey) {
        if (storedPaths != null && storedPaths.getMediaAddress().size() >= getMaxMediaTaken() && getMaxMediaTaken() != 0) {
            DialogHelper.showErrorDialog(StringResources.getInstance().getString(resourceKey));
            return true;
        }

        return false;
    }


    /**
     * Resets the counter to "#0", sets the button labels, hides the second button for every type
     * except photo-or-gallery and creates the matching service; textView, button and button2 must
     * already be bound.
     */
    private void configureAction() {
        if (actionType == SOURCE_VAL_PHOTO) {
            textView.setText("#" + "0");
            buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
            photoService = new PhotoService(context, this, 0);
        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            ((LayoutActivity) context).setMediaActionWidget(this);
            textView.setText("#" + "0");
            // The default label is applied only when the button has no text and no gn:buttonText
            // was given, so a label from a custom layout or from settings survives.
            if (button.getText().length() == 0 && buttonText == null) {
                buttonStringReferenceId = "@string/$gnMediaActionTakeSignature";
                button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
            }
            button2.setVisibility(GONE);
        } else if (actionType == SOURCE_VAL_VIDEO) {
            textView.setText("#" + "0");
            buttonStringReferenceId = "@string/$gnMediaActionTakeVideo";
            button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
            // The video service receives the widget id and the constructor orientation.
            videoService = new VideoCaptureService(context, this, this.getId(), orientation);
        } else if (actionType == SOURCE_VAL_AUDIO) {
            // The audio recorder gets this widget as its RecordingListener, which later calls
            // recordingStopped.
            audioService = new AudioRecorder(context, this, this.getId());
            textView.setText("#" + "0");
            buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);

        } else if (actionType == SOURCE_VAL_GALLERY) {
            textView.setText("#" + "0");
            buttonStringReferenceId = "@string/$gnMediaActionPickPhoto";
            button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
            photoService = new PhotoService(context, this, 0);

        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            textView.setText("#" + "0");
            buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(StringResources.getInstance().getString(buttonStringReferenceId));

            button2StringReferenceId = "@string/$gnMediaActionPickPhoto";
            button2.setText(StringResources.getInstance().getString(button2StringReferenceId));
            photoService = new PhotoService(context, this, 0);

        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            textView.setText("#" + "0");
            buttonStringReferenceId = "@string/$gnMediaActionPickDocument";
            button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
            // The document picker is created with the code 8.
            documentService = new DocumentPicker(context, this, 8);

        }

        // photoService is non-null only for photo, gallery and photo-or-gallery; for them a
        // numeric gn:maxFileSize tag such as "80" becomes maxFileSize and the JPEG quality 80.
        if (photoService != null) {
            String fileSizeStr = ArrayUtils.getTagValue("gn:maxFileSize", getTag());
            if (fileSizeStr != null && NumberUtils.isInteger(fileSizeStr)) {
                maxFileSize = Integer.valueOf(fileSizeStr);
                photoService.setJpegQuality(maxFileSize);
            }
        }


    }

    /**
     * Only builds the type map; views are created once the tag is complete.
     */
    private void createView() {
        layoutConfigurationMap = layoutConfiguration();
    }

    /**
     * Inflates a custom control layout if one is configured or available for the action type.
     *
     * @return the inflated custom view, or null if the default layout is to be used
     */
    private View checkCustomLayout() {

        // The type is read from the tag, not from the actionType field; a missing or unknown value
        // gives null, which matches no branch below.
        Integer actionType = (Integer) layoutConfigurationMap.get(ArrayUtils.getTagValue("gn:s_actionType", getTag()));
        View v = null;
        AppDirectory targetDirectory = AppFiles.INSTANCE.getAppDirectory();

        String layoutFile = null;

        // gn:controlLayout wins over the per-type default file; gallery and photo-or-gallery have
        // no default file, so without it they use the built-in layout.
        if (ArrayUtils.getTagValue("gn:controlLayout", getTag()) != null) {

            layoutFile = ArrayUtils.getTagValue("gn:controlLayout", getTag());

        } else if (actionType == SOURCE_VAL_PHOTO) {
            layoutFile = "widget_en_mediaaction_photo.xml";
        } else if (actionType == SOURCE_VAL_AUDIO) {

            layoutFile = "widget_en_mediaaction_audio.xml";

        } else if (actionType == SOURCE_VAL_VIDEO) {

            layoutFile = "widget_en_mediaaction_video.xml";

        } else if (actionType == SOURCE_VAL_DOCUMENT) {

            layoutFile = "widget_en_mediaaction_document.xml";

        } else if (actionType == SOURCE_VAL_SIGNATURE) {

            layoutFile = "widget_en_mediaaction_signature.xml";

        }

        // The file is used only if the app directory exists and the file exists in it or in the
        // default app's directory; otherwise null is returned and the built-in layout is inflated.
        if (layoutFile != null && targetDirectory.exists() && (targetDirectory.resolveChild(layoutFile).exists() || AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild(layoutFile).exists())) {

            StringResources.getInstance();
            String xmlData = StringResources.getInstance().getLayoutXml(layoutFile);

            if (xmlData != null) {

                // The XML is validated before it is parsed into views.
                ViewUtils.validateXml(xmlData);

                LayoutParser parser = new LayoutParser((LayoutActivity) context);

                View view = parser.parse(layoutFile, xmlData);

                if (view != null) {

                    // Each view tagged with an android:id has "@+id/" stripped and is looked up in
                    // the parser's id table; e.g. "@+id/enMediaActionButton" becomes
                    // "enMediaActionButton" and is bound to button.
                    Hashtable<String, Integer> targetTable = parser.getIds();
                    ArrayList<View> views = new ArrayList<>();
                    ArrayList<View> result = ViewUtils.collectViews((ViewGroup) view, views);
                    for (View target : result) {

                        if (target.getTag() != null) {
                            if (ArrayUtils.hasTagKey("android:id", target.getTag())) {
                                String value = ArrayUtils.getTagValue("android:id", target.getTag()).replace("@+id/", "");
                                if (targetTable.containsKey(value)) {
                                    View foundView = view.findViewById((int) targetTable.get(value));
                                    if (foundView != null) {
                                        if (value.equals(GnMediaAction.BUTTON_ONE)) {
                                            button = (Button) foundView;
                                        } else if (value.equals(GnMediaAction.BUTTON_TWO)) {
                                            button2 = (Button) (foundView);
                                        } else if (value.equals(GnMediaAction.TEXT_COUNTER)) {
                                            textView = (TextView) (foundView);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Fields whose ids were not found keep their previous value; onSetTagComplete
                    // supplies a second button if it is still null.
                    return view;
                }
            }
        }
        return v;

    }


    /**
     * These id names are used to bind views from custom layouts and to dispatch clicks on them.
     */
    public static String BUTTON_ONE = "enMediaActionButton";
    public static String BUTTON_TWO = "enMediaActionButton2";

    public static String TEXT_COUNTER = "enMediaActionTextView";

    /**
     * Only true has an effect; false leaves the counter's visibility unchanged.
     */
    public void sethideCounter(boolean hideText) {
        if (hideText)
            textView.setVisibility(GONE);
    }

    /**
     * Only true is stored, so a later false does not undo an earlier true.
     */
    public void sethidePhotoText(boolean hideText) {
        if (hideText) this.hidePhotoText = hideText;
    }

    /**
     * The normal background is applied at once and kept so setupWidget can combine it with the
     * pressed one.
     */
    public void setbackgroundPhoto(Drawable backgroundPhoto) {
        if (backgroundPhoto != null) {
            this.backgroundPhoto = backgroundPhoto;
            button.setBackground(backgroundPhoto);
        }
    }

    /**
     * The pressed background is only stored; setupWidget uses it once both drawables are present.
     */
    public void setbackgroundPhotoPressed(Drawable backgroundPhotoPressed) {
        if (backgroundPhotoPressed != null) {
            this.backgroundPhotoPressed = backgroundPhotoPressed;
        }
    }


    @Override
    public Map layoutConfiguration() {
        Map<String, Integer> layoutConfiguration = new HashMap<String, Integer>();
        layoutConfiguration.put(SOURCE_TYPE_PHOTO, SOURCE_VAL_PHOTO);
        layoutConfiguration.put(SOURCE_TYPE_VIDEO, SOURCE_VAL_VIDEO);
        layoutConfiguration.put(SOURCE_TYPE_AUDIO, SOURCE_VAL_AUDIO);
        layoutConfiguration.put(SOURCE_TYPE_GALLERY, SOURCE_VAL_GALLERY);
        layoutConfiguration.put(SOURCE_TYPE_PHOTO_OR_GALLERY, SOURCE_VAL_PHOTO_OR_GALLERY);
        layoutConfiguration.put(SOURCE_TYPE_DOCUMENT, SOURCE_VAL_DOCUMENT);
        layoutConfiguration.put("signature", SOURCE_VAL_SIGNATURE);
        return layoutConfiguration;
    }

    @Override
    public void processFinish(Bundle bundle) {

        if (bundle != null) {
            if (bundle.getString("STRING_DATA") != null) {
                addTakenMedia(new MediaAddress(bundle.getString("STRING_DATA")));
            } else if (bundle.getString("VIDEO_URI") != null) {

                // The duration is read from the video's metadata before the address is built.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, Uri.parse(bundle.getString("VIDEO_URI")));
                String timeDura = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long duration = timeDura != null ? Long.parseLong(timeDura) : 0;
                MediaAddress videoMedia = new MediaAddress(bundle.getString("VIDEO_URI"));
                videoMedia.setMediaType(MediaType.VIDEO);
                // The retriever reports milliseconds; integer division stores whole seconds, so
                // 4500 ms becomes 4. Without duration metadata the duration is 0.
                videoMedia.setDuration(duration / 1000);
                // The creation time is the moment the result arrives, in epoch milliseconds.
                videoMedia.setTimeOfCreation(new Date().getTime());
                addTakenMedia(videoMedia);
            } else if (bundle.getString("DOCUMENT_DATA") != null) {
                addTakenMedia(new MediaAddress(bundle.getString("DOCUMENT_DATA")));
            } else if (bundle.getString("SIGNATURE_DATA") != null) {
                addTakenMedia(new MediaAddress(bundle.getString("SIGNATURE_DATA")));
            }

            if (ArrayUtils.hasTagKey(ACTION_SET_AFTER_MEDIA_TAKEN, getTag())) {
                final TreeNode action = new TreeNode(ACTION_SET_AFTER_MEDIA_TAKEN, ArrayUtils.getTagValue(ACTION_SET_AFTER_MEDIA_TAKEN, getTag()));
                // The action is posted to the main looper 500 ms later instead of being resolved
                // inside the callback.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (glEvHandler != null) glEvHandler.resolveAction(action, GnMediaAction.this);
                    }
                }, 500);

            }

        }
    }

    /**
     * Creates storedPaths when needed, then appends, or in single-value mode replaces the list,
     * and updates the counter; e.g. two photos give "#2" normally and "#1" in single-value mode.
     */
    private void addTakenMedia(MediaAddress mediaAddress) {

        if (storedPaths == null) {
            storedPaths = new DtMedia();
        }

        if (mode) { // mode == true
            storedPaths.getMediaAddress().clear();
            storedPaths.getMediaAddress().add(mediaAddress); // is always on position 0
        } else {
            storedPaths.getMediaAddress().add(mediaAddress);
        }

        Logger.log(Logger.LogGroup.OTHER, TAG, "MODE : " + mode + " , PATHS : " + storedPaths.toString());

        textView.setText("#" + storedPaths.getMediaAddress().size());
    }


    /**
     * Refreshes the counter from storedPaths; does nothing when nothing is stored.
     */
    public void updateCountOfStoredPaths() {
        if (storedPaths != null && storedPaths.getMediaAddress() != null) {
            textView.setText("#" + storedPaths.getMediaAddress().size());
        }
    }


    /**
     * Runs right after beginRecording: if the recorder's output file already exists, its address
     * is stored as AUDIO at once, so the counter includes it while recording; recordingStopped
     * fills in duration and time.
     */
    private void recordAudio() {
        if (audioService.isRecording()) {


            AppDirectory file = new AppDirectory(audioService.getOutputPath());

            if (file.exists()) {

                singleAudioRecoringHolder = new MediaAddress(file.getAbsolutePath());
                singleAudioRecoringHolder.setMediaType(MediaType.AUDIO);
                addTakenMedia(singleAudioRecoringHolder);

            }


            // While recording the button offers stopping, unless labels are hidden.
            if (!hidePhotoText) {
                buttonStringReferenceId = "@string/$gnMediaActionStopAudio";
                button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
            }

        }
    }


    /**
     * Restores the start label, then either drops the current recording's address or completes it
     * with the recorder's duration and stop time.
     */
    @Override
    public void recordingStopped() {
        if (!hidePhotoText) {
            buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
        }
        // Relies on recordAudio having set singleAudioRecoringHolder for the current recording;
        // without it (no output file) there is nothing to complete.
        if (singleAudioRecoringHolder == null) return;
        // A recording whose stop failed has been deleted, so its address goes too.
        if (audioService.getOutputPath() == null) {
            storedPaths.getMediaAddress().remove(singleAudioRecoringHolder);
            updateCountOfStoredPaths();
            singleAudioRecoringHolder = null;
            return;
        }
        // The address object is already in storedPaths, so setting its fields updates the stored
        // entry; the empty bundle then only triggers the after-media-taken action.
        singleAudioRecoringHolder.setDuration(audioService.getDurationSeconds());
        singleAudioRecoringHolder.setTimeOfCreation(audioService.getStopTimeMillis());
        this.processFinish(new Bundle());
    }

    /**
     * Returns the widget's own DtMedia when it has items, else a new empty one, so changes to an
     * empty result do not reach the widget.
     */
    public DtMedia getStoredPaths() {
        if (storedPaths != null && storedPaths.getMediaAddress().size() > 0) {
            return storedPaths;
        } else {
            return new DtMedia();
        }
    }


    /**
     * Replaces storedPaths with the given object and shows its size; paths must not be null,
     * because its size is read.
     */
    public void setStoredPaths(DtMedia paths) {

        if (storedPaths == null) {
            storedPaths = new DtMedia();
        }

        storedPaths = paths;
        textView.setText("#" + paths.getMediaAddress().size());

    }


    /**
     * Returns the SOURCE_VAL code; 0 (photo) before a type is set.
     */
    public int getActionType() {
        return actionType;
    }

    @Override
    public void setupWidget() {
        if (hidePhotoText) {
            buttonStringReferenceId = null;
            button.setText("");
        }

        if (backgroundPhoto != null && backgroundPhotoPressed != null) {

            if (!(button.getBackground() instanceof StateListDrawable)) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, backgroundPhotoPressed);
                stateListDrawable.addState(StateSet.WILD_CARD, backgroundPhoto);
                button.setBackground(stateListDrawable);
                backgroundPhoto = null;
                backgroundPhotoPressed = null;
            }


        }

    }

    /**
     * Returns the activity that hosts this widget.
     *
     * @return Layout activity that includes widget.
     */
    private LayoutActivity getLayoutActivity() {
        // Casts the context; valid only when the widget lives in a LayoutActivity.
        return (LayoutActivity) context;
    }

    public PhotoService getPhotoService() {
        return photoService;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    @Override
    public void onAllMethodsInvoked(View mReplicatedViewSource) {
        String photoGPSandTimestampShow = ArrayUtils.getTagValue("gn:photoGPSandTimestampShow", getTag());
        if (photoGPSandTimestampShow != null && Boolean.parseBoolean(photoGPSandTimestampShow)) {
            isPhotoGPSAndTimestampEmbedded = true;
            if (photoService != null) {
                photoService.setLocationEnabled(true);
            }
        }
        String photoGPSandTimestampFontSize = ArrayUtils.getTagValue("gn:photoGPSandTimestampFontSize", getTag());
        if (photoGPSandTimestampFontSize != null) {
            if (photoService != null && photoService.getLocationEnabled()) {
                this.photoGPSAndTimestampFontSize = Float.parseFloat(photoGPSandTimestampFontSize);
                photoService.setTextSize(this.photoGPSAndTimestampFontSize);
            }
        }

        // forceGpsReception is updated from the tag only when a photo service exists.
        String forceGpsReception = ArrayUtils.getTagValue("gn:forceGpsReception", getTag());
        if (forceGpsReception != null) {
            if (photoService != null) {
                this.forceGpsReception = Boolean.parseBoolean(forceGpsReception);
                photoService.setGpsRequired(this.forceGpsReception);
            }
        }

        String gpsMaximumWaitingTime = ArrayUtils.getTagValue("gn:gpsMaximumWaitingTime", getTag());
        if (gpsMaximumWaitingTime != null) {
            if (photoService != null) {
                // The wait time is parsed as a long, e.g. "5000" gives a 5000 ms delay.
                this.gpsMaximumWaitingTime = Long.parseLong(gpsMaximumWaitingTime);
                photoService.setDelayMillis(this.gpsMaximumWaitingTime);
            }
        }
    }

    @Override
    public boolean invokeObrolioMethod(String viewID, View layout, String setting, String value, LayoutParser inflatorLayoutRef) {
        switch (setting) {
            case "gn:hideCounter":
                sethideCounter(Boolean.parseBoolean(value));
                return true;
            case "gn:s_actionType":
                sets_actionType(new SpannableStringBuilder(value));
                return true;
            case "gn:buttonText": {
                // The key is kept so onLanguageChange can re-resolve it; button must already be
                // bound.
                buttonStringReferenceId = value;
                this.buttonText = StringResources.getInstance().getString(buttonStringReferenceId);
                button.setText(this.buttonText);
            }
                return true;
            case "gn:hidePhotoText":
                sethidePhotoText(Boolean.parseBoolean(value));
                return true;
            case "gn:maxFileSize":
                // A non-integer value is ignored but the key is still reported as handled.
                if (NumberUtils.isInteger(value)) setMaxFileSize(Integer.parseInt(value));
                return true;
            case "gn:minRequiredItems":
                minRequiredItems = value;
                return true;
            case ACTION_SET_AFTER_GALLERYPHOTO_DELETED://noop
                return true;
            case "gn:photoGPSandTimestampShow":
                isPhotoGPSAndTimestampEmbedded = Boolean.parseBoolean(value);
                return true;
            case "gn:photoGPSandTimestampFontSize":
                photoGPSAndTimestampFontSize = Float.parseFloat(value);
                return true;
            case "gn:forceGpsReception":
                forceGpsReception = Boolean.parseBoolean(value);
                return true;
            case "gn:gpsMaximumWaitingTime":
                gpsMaximumWaitingTime = Long.parseLong(value);
                return true;
            case "gn:maxMediaTaken":
                maxMediaTaken = value;
                return true;
            case "gn:fileNameColumn":
                setFileNameColumn(value);
                return true;
            case "gn:layoutSignature": // noop...
                return true;
            case "gn:singleValueMode":
                setsingleValueMode(Boolean.parseBoolean(value));
            case "gn:controlLayout": // noop...
                return true;

        }


        return false;
    }

    @Override
    public boolean setData(GnValue value) {

        if (value == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + (ArrayUtils.getTagValue("android:id", this.getTag()))
                    + ", type: " + "NULL" + "): " + "NULL");
        } else {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + (ArrayUtils.getTagValue("android:id", this.getTag()))
                    + ", type: " + value.getDatatype() + "): " + value.valueToString());
        }

        DtMedia result = new DtMedia();
        String path = null;

        if (value != null) {
            if (value.getValue() instanceof String) {
                path = (String) value.getValue();
            } else if (value.getValue() instanceof DtMedia) {
                // The addresses are copied into the widget's own new DtMedia instead of keeping
                // the caller's object.
                for (MediaAddress test : ((DtMedia) value.getValue()).getMediaAddress()) {
                    result.getMediaAddress().add(test);
                }
            } else if (value.getValue() != null) {
                path = value.getValue().toString();
            }

        }
        if (path != null) {
            DtMedia mediaAddress = new DtMedia();
            mediaAddress.getMediaAddress().add(new MediaAddress(path));
            setStoredPaths(mediaAddress);
            // Loading data is no new media, so the after-media-taken action does not run.
            return true;
        } else if (path == null) {
            this.setStoredPaths(result);
            return true;
        } else
            return false;
    }

    @Override
    public GnValue getData() {
        GnValue value = new GnValue();

        // Gallery and photo-or-gallery types hold pictures.
        if (this.getActionType() == SOURCE_VAL_VIDEO) {
            value.setDatatype(DataType.VIDEO);
        } else if (this.getActionType() == SOURCE_VAL_AUDIO) {
            value.setDatatype(DataType.AUDIO);
        } else if (this.getActionType() == SOURCE_VAL_DOCUMENT) {
            value.setDatatype(DataType.DOCUMENTS);
        } else if (this.getActionType() == SOURCE_VAL_PHOTO) {
            value.setDatatype(DataType.PICTURES);
        } else if (this.getActionType() == SOURCE_VAL_SIGNATURE) {
            value.setDatatype(DataType.SIGNATURES);
        } else if (this.getActionType() == SOURCE_VAL_GALLERY || this.getActionType() == SOURCE_VAL_PHOTO_OR_GALLERY) {
            value.setDatatype(DataType.PICTURES);
        }

        // With no media, the value carries only the datatype.
        if (this.getStoredPaths().getMediaAddress().size() == 0) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag())
                    + ", type: " + value.getDatatype() + "): " + value.getValue());
            return value;
        }

        // add xml setting for maxFileSize
        String fileSize = ArrayUtils.getTagValue("gn:maxFileSize", getTag());
        // Only a numeric gn:maxFileSize is passed on with the value.
        if (fileSize != null && NumberUtils.isNumeric(fileSize)) {
            value.addXmlSetting("gn:maxFileSize", fileSize);
        }

        // add xml setting for the column that displays the file name
        String fileNameColumn = ArrayUtils.getTagValue("gn:fileNameColumn", getTag());
        if (fileNameColumn != null) {
            value.addXmlSetting("gn:fileNameColumn", fileNameColumn);
        }

        // The value receives the widget's own DtMedia, not a copy.
        value.setValue(this.getStoredPaths());
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag())
                + ", type: " + value.getDatatype() + "): " + value.getValue());
        return value;
    }

    @Override
    public boolean addData(GnValue value) {

            return false;
    }


    @Override
    public void backLoad() {
    }

    /**
     * Only resolves the configured action; storedPaths and the counter are not changed here.
     */
    public void onGalleryPhotoDeleted() {
        if (ArrayUtils.hasTagKey(GnMediaAction.ACTION_SET_AFTER_GALLERYPHOTO_DELETED, getTag())) {
            final TreeNode action =
                    new TreeNode(GnMediaAction.ACTION_SET_AFTER_GALLERYPHOTO_DELETED,
                            ArrayUtils.getTagValue(GnMediaAction.ACTION_SET_AFTER_GALLERYPHOTO_DELETED, getTag()));
            if (glEvHandler != null) glEvHandler.resolveAction(action, GnMediaAction.this);
        }
    }

    @Override
    public void onLanguageChange() {
        if (button != null && this.buttonStringReferenceId != null) {
            this.button.setText(StringResources.getInstance().getString(buttonStringReferenceId));
        }
        if (button2 != null && this.button2StringReferenceId != null) {
            this.button2.setText(StringResources.getInstance().getString(button2StringReferenceId));
        }
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void onSetTagComplete(Object object) {
        boolean isCustomLayout = false;

        View view = checkCustomLayout();

        if (view == null) {
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
            li.inflate(R.layout.widget_en_mediaaction, this, true);

            this.textView = (TextView) findViewById(R.id.enMediaActionTextView);
            this.button = (Button) findViewById(R.id.enMediaActionButton);
            this.button2 = (Button) findViewById(R.id.enMediaActionButton2);
        } else {
            this.addView(view);
        }

        isCustomLayout = view != null;

        // Both buttons get listeners. A custom layout without enMediaActionButton2 gets a detached
        // second button, so the code that hides or labels it still works.
        if (button2 == null) {
            button2 = new Button(context);
        }
        // The listener is told whether the custom layout is used, since that decides how it
        // identifies the clicked button.
        button.setOnClickListener(new DefaultOnClickListener(isCustomLayout));

        button2.setOnClickListener(new DefaultOnClickListener(isCustomLayout));


    }


    /**
     * Dispatches clicks: custom-layout buttons are matched by their id name through
     * ViewUtils.hasId, built-in ones by resource id; other views are ignored.
     */
    class DefaultOnClickListener implements OnClickListener {

        private boolean isCustomLayout = false;

        public DefaultOnClickListener(boolean isCustomLayout) {
            super();
            this.isCustomLayout = isCustomLayout;
        }

        @Override
        public void onClick(View v) {

            if (isCustomLayout) {
                if (ViewUtils.hasId(BUTTON_ONE, v)) {
                    buttonOneActions();
                } else if (ViewUtils.hasId(BUTTON_TWO, v)) {
                    buttonTwoActions();
                }

            } else {
                switch (v.getId()) {
                    case R.id.enMediaActionButton:
                        buttonOneActions();
                        break;
                    case R.id.enMediaActionButton2:
                        buttonTwoActions();
                        break;
                }
            }

        }
    }
}
