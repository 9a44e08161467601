/*
 * Button that opens the CaptureSignature activity and holds a signature file as a DtMedia with at
 * most one address. A click hands this widget to the LayoutActivity and starts that activity with
 * request code 5. setIntPathToFile reads the resulting path from a returned intent. setData and
 * getData move the same DtMedia in and out as SIGNATURES data. setData calls processFinish after
 * storing a path, which runs the tag's after-signature action.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

public class GnCaptureSignature extends AppCompatButton implements ProcessFinishListener, GnWidgetDataChanges, GnWidgetLifeCycle {

    private final String TAG = GnCaptureSignature.class.getName();

    public static String ACTION_SET_AFTER_SIGNATURE_TAKEN ="gn:act_setAfterSignatureTaken";
    private Context context = null;
    private ActionResolver glEvHandler;
    /**
     * Null until the first set call. setPathToFile(null) leaves an empty DtMedia rather than null,
     * so getData can return either.
     */
    private DtMedia pathToFile = null;
    private int orientation = 0;

    public GnCaptureSignature(Context context, int orientation) {
        super(context);
        this.setGravity(Gravity.CENTER);
        this.context = context;
        this.orientation=orientation;
        createView();
    }

    public GnCaptureSignature(Context context, AttributeSet attr) {
        super(context, attr);
        this.setGravity(Gravity.CENTER);
        this.context = context;
        createView();
    }

    /**
     * Called from both constructors. The context must be a LayoutActivity for the click handler's
     * casts.
     */
    private void createView() {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Once focused, the button stops being focusable in touch mode, so later taps go
                // to the click listener instead of first taking focus.
                if(hasFocus)
                    setFocusableInTouchMode(false);
            }
        });

        setOnClickListener(new OnClickListener() {

            // Hands this widget to the LayoutActivity, then starts CaptureSignature with request
            // code 5. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top of the stack
            // instead of creating another.
            @Override
            public void onClick(View v) {
                ((LayoutActivity) context).setSignatureWidget(GnCaptureSignature.this);
                ((Activity)context).startActivityForResult(new Intent((Activity)context, CaptureSignature.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 5);
            }
        });

    }

    @Override
    public void processFinish(Bundle data){
        // The action runs only if the tag declares it. setData also calls this, so loading stored
        // data triggers the same action. The Bundle is not read.
        // Without a global event handler yet, there is nothing to run the action.
        if(glEvHandler != null && ArrayUtils.hasTagKey(ACTION_SET_AFTER_SIGNATURE_TAKEN, this.getTag())) {
            // happens after the signature was taken
            TreeNode act = null;
            // The tag's value becomes the action node's content, which is resolved with this
            // button as its source.
            act = new TreeNode(ACTION_SET_AFTER_SIGNATURE_TAKEN, ArrayUtils.getTagValue(ACTION_SET_AFTER_SIGNATURE_TAKEN, this.getTag()));
            glEvHandler.resolveAction(act, this);
        }
    }
    public DtMedia getPathToFile(){
        return pathToFile;
    }

    /**
     * Expects the intent to carry extras holding a KEY_SIGNATURE_PATH string. That path replaces
     * any earlier one, as a one-entry DtMedia.
     */
    public void setIntPathToFile(Intent intent){
        String path = (String) intent.getExtras().get("KEY_SIGNATURE_PATH");
        DtMedia dtMedia = new DtMedia();
        dtMedia.getMediaAddress().add(new MediaAddress(path));
        this.pathToFile = dtMedia;
    }

    /**
     * Null yields an empty DtMedia, which getData then returns as an empty SIGNATURES value.
     */
    public void setPathToFile(MediaAddress pathToFile){
        DtMedia dtMedia = new DtMedia();
        if(pathToFile != null)
            dtMedia.getMediaAddress().add(pathToFile);
        this.pathToFile = dtMedia;
    }



    @Override
    public void setupWidget() {
        this.setTransformationMethod(null);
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
    public void removeWidget() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver glEvHandler) {
        this.glEvHandler = glEvHandler;
    }



    @Override
    public void backLoad() {

    }

    @Override
    public boolean invokeObrolioMethod(String baseFolder, View obj, String attrName, String params, LayoutParser lp) {
        return false;
    }

    @Override
    public void onSetTagComplete(Object version) {

    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    /**
     * Accepts a String path, a DtMedia (only its first address and that address's FileInfo are
     * used) or a MediaAddress. Any other non-null value is cast to String and throws
     * ClassCastException. Null data or an empty DtMedia clears the path and returns false. A null
     * value or null address returns false and leaves the path unchanged.
     */
    @Override
    public boolean setData(GnValue data) {
        if (data == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: "+
                    ArrayUtils.getTagValue("android:id", getTag()) +
                    ", type: NULL): NULL");
        }
        else {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: "+
                    ArrayUtils.getTagValue("android:id", getTag()) +
                    ", type: "+ data.getDatatype() +"): "+
                    data.valueToString());
        }

        if (data == null) {
            setPathToFile(null);
            return false;
        }

        String mediaAddress = null;
        FileInfo fileInfo = null;

        if(data.getValue() instanceof String){
            mediaAddress = (String) data.getValue();

        } else if (data.getValue() instanceof DtMedia) {
            DtMedia dtMedia = (DtMedia) data.getValue();
            if (dtMedia.getMediaAddress().size() <= 0) {
                setPathToFile(null);
                return false;
            }
            MediaAddress mediaAddr = dtMedia.getMediaAddress().get(0);
            mediaAddress = mediaAddr.getMediaAddress();
            fileInfo = ((DtMedia) data.getValue()).getMediaAddress().get(0).getFileInfo();
        } else if (data.getValue() instanceof  MediaAddress) {
            MediaAddress mediaAddr = (MediaAddress) data.getValue();
            mediaAddress = mediaAddr.getMediaAddress();
        }else{
            mediaAddress = (String) data.getValue();    // default try to feed string
        }

        // When a containing row id is present, the rebuilt address carries it along with any
        // FileInfo from a DtMedia. Without a row id, the FileInfo is dropped.
        if (mediaAddress != null && data.getContainingRow_Id() != null) {
            String containingRow_Id = data.getContainingRow_Id();

            MediaAddress mediaAddrObj = new MediaAddress(mediaAddress, containingRow_Id);
            if (fileInfo != null)
                mediaAddrObj.setFileInfo(fileInfo);
            setPathToFile(mediaAddrObj);
            processFinish(null);
            return true;
        } else if (mediaAddress != null) {
            setPathToFile(new MediaAddress(mediaAddress));
            processFinish(null);
            return true;
        }else {
            return false;
        }
    }

    /**
     * The value is always typed SIGNATURES. It holds the stored DtMedia itself, which is null
     * before any path was set.
     */
    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        value.setDatatype(DataType.SIGNATURES);

        value.setValue(getPathToFile());

        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: "+
                ArrayUtils.getTagValue("android:id", getTag()) +
                ", type: "+ value.getDatatype() +"): "+
                value.getValue());

        return value;
    }

    @Override
    public boolean addData(GnValue newData) {
        return false;
    }
}
