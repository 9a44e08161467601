/*
 * Records a video for one widget through the system camera app and reports where the video ended
 * up. startCapture builds a timestamped file in the media directory and gives it to the camera as
 * a FileProvider URI with write permission. It then registers this object with the hosting
 * LayoutActivity and starts the camera for a result, so the context must be a LayoutActivity.
 * onVideoCaptured chooses between that file and the URI the camera returned, and passes the choice
 * to the listener in a Bundle. The videoFile field links the two calls, so startCapture must run
 * on the same instance first.
 */
package com.obrolio.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.utils.DateUtils;

import java.util.Date;

/**
 * Video capture for a media widget: the camera app records into the media folder (request code
 * 3); the result comes back through LayoutActivity to onVideoCaptured, which hands the video's
 * URI to the widget under "VIDEO_URI".
 */
public class VideoCaptureService {

    private static final String TAG = "com.obrolio.services.VideoCaptureService";
    /**
     * Passed to startActivityForResult so that the returning result can be matched to this
     * capture.
     */
    public static final int REQUEST_CODE = 3;

    private final Context context;
    private final ProcessFinishListener callback;
    private final int widgetId;
    private final int orientation;
    private AppDirectory videoFile = null;

    public VideoCaptureService(Context context, ProcessFinishListener callback, int widgetId, int orientation) {
        this.context = context;
        this.callback = callback;
        this.widgetId = widgetId;
        this.orientation = orientation;
    }

    public void startCapture() {
        // The timestamp has one-second resolution, so two captures for the same widget within the
        // same second resolve to the same file name.
        String name = "video_" + widgetId + "_" + DateUtils.formatDate(Long.valueOf(new Date().getTime()), "yyyyMMdd_HHmmss", null, null) + ".mp4";
        videoFile = AppFiles.INSTANCE.getMediaDirectory().resolveChild(name);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The camera app writes into this content URI, and the write-permission flag added below
        // is what allows it to.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.obrolio.roadSafetyChecklist.provider", videoFile));
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, orientation);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((LayoutActivity) context).setVideoListener(this);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        Logger.log(Logger.LogGroup.SERVICE, TAG, "video capture started for " + name);
    }

    /**
     * The recorded file when the camera wrote it, otherwise the URI the camera returned.
     */
    public void onVideoCaptured(Intent data) {
        Uri uri;
        // A file that exists but is empty counts as not written, so the URI from the result Intent
        // is used instead; the file case reports a file-scheme URI, not the content URI given to
        // the camera.
        if (videoFile != null && videoFile.exists() && videoFile.length() > 0) {
            uri = Uri.fromFile(videoFile);
        } else if (data != null && data.getData() != null) {
            uri = data.getData();
        } else {
            Logger.log(Logger.LogGroup.SERVICE, TAG, "camera returned no video");
            // In this case the callback is not called at all.
            return;
        }
        Bundle result = new Bundle();
        result.putString("VIDEO_URI", uri.toString());
        callback.processFinish(result);
    }
}
