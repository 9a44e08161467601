/*
 * Records microphone audio to an AAC-in-MPEG-4 file in the app's media directory and shows a
 * dialog whose button stops it. The constructor registers the recorder as a lifecycle listener of
 * the LayoutActivity context, so destroying the activity also stops recording and closes the
 * dialog. beginRecording builds a timestamped file name, then prepares and starts MediaRecorder
 * and shows the dialog. Pressing stop finalises the file, stores the stop time and whole-second
 * duration, and calls the listener's recordingStopped. A failed start or stop releases the
 * recorder and deletes the file.
 */
package com.obrolio.services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.logging.AppToast;
import com.obrolio.resources.StringResources;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.widgets.GnMediaAction;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AudioRecorder implements LayoutActivity.LifecycleListener {

    /**
     * Called after the user stops from the dialog; a stop caused by onDestroy does not call it.
     */
    public interface RecordingListener {
        void recordingStopped();
    }

    private MediaRecorder recorder;
    private boolean recording = false;
    private Context context;
    private RecordingListener listener;
    private long startTimeMillis;
    /**
     * Whole seconds from start to stop, truncated by integer division: 2,999 ms gives 2.
     */
    private long durationSeconds;
    /**
     * Assigned only after start succeeds, and cleared to null when stopping fails.
     */
    private String outputPath;
    private long stopTimeMillis;
    private int actionId;
    private AlertDialog recordingDialog;


    /**
     * The context must be a LayoutActivity, since the lifecycle registration casts it.
     */
    public AudioRecorder(Context context, RecordingListener listener, int actionId) {
        this.context = context;
        this.listener = listener;
        this.actionId = actionId;
        ((LayoutActivity)context).addLifecycleListener(this);
    }

    public long getStopTimeMillis() {
        return stopTimeMillis;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public void beginRecording() {
        startRecording();
    }

    private String buildOutputName(String file_name_base) {
        // Yields a name of the form widget7_audio_yyyyMMdd_HHmmss.mp4 for the base
        // "widget7_audio_"; two recordings started in the same second get the same name.
        return file_name_base + "_" + DateUtils.formatDate(new Date().getTime(), "yyyyMMdd_HHmmss", null, null) + ".mp4";
    }

    private String buildFilePrefix() {
        // The listener must be a GnMediaAction; its id keeps file names of different widgets
        // apart.
        return  "widget" + ((GnMediaAction)listener).getId() + "_audio_";
    }

    private void startRecording() {
        AppDirectory path = AppFiles.INSTANCE.getMediaDirectory().resolveChild(buildOutputName(buildFilePrefix()));
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, output file, encoder, then
            // prepare and start; setting the encoder before the format throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(path.getAbsolutePath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();
            recorder.start();
            // Taken right after start, so the duration excludes preparation time.
            startTimeMillis = System.currentTimeMillis();
            recorder.getMaxAmplitude();
            showRecordingDialog();
            outputPath = path.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            releaseFailedRecorder(path);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure releases the microphone, deletes the file and ends the recording state;
            // only "start failed." also shows the error dialog.
            releaseFailedRecorder(path);
            if (e.getMessage() != null && e.getMessage().equals("start failed.")) {
                DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxAudioErrorRecording"));
            }
        }
    }

    /**
     * Cleanup shared by both failure paths: frees the MediaRecorder if one was created, removes
     * the file at path and clears the recording flag.
     */
    private void releaseFailedRecorder(AppDirectory path) {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        path.delete();
        recording = false;
    }

    private void showRecordingDialog() {
        recordingDialog = DialogHelper.showSingleChoiceDialogNoContext(
                StringResources.getInstance().getString("@string/$msgBoxAudioRecordingInProgress"), -1, null,
                StringResources.getInstance().getString("@string/$msgBoxAudioRecordingInProgressStop"),
                (dialog, which) -> AudioRecorder.this.onStopClicked(dialog, which));
    }

    private void onStopClicked(DialogInterface dialog, int which) {
        // Stops first so the listener, when notified, can read the updated duration, stop time and
        // output path.
        stopRecording();
        dialog.cancel();
        listener.recordingStopped();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        // Ends an in-progress recording so the microphone is freed with the activity; the listener
        // is not notified on this path.
        stopRecording();
        if (recordingDialog != null) recordingDialog.cancel();

    }

    private void stopRecording() {
        // A null recorder means it never started, was already stopped or was released after a
        // failure, so repeated calls do nothing.
        if (recorder != null) {
            try {
                // Measured before stop() is called, so the duration runs up to the stop request.
                durationSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
                stopTimeMillis = System.currentTimeMillis();
                try {
                    recorder.stop();
                    recorder.reset();
                } finally {
                    // Released even when stop throws, so the microphone is never kept.
                    recorder.release();
                    recorder = null;
                }
                try {
                    // The toast appears only while the activity is alive, because onDestroy also
                    // reaches this method.
                    if (context != null && context instanceof Activity && !((Activity)context).isDestroyed()) {
                        AppToast.makeText(context, "@string/$audioServiceAudioRecordedToast", StringResources.getInstance().getString("@string/$audioServiceAudioRecordedToast"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recording = false;
            } catch (Exception e) {
                recording = false;
                e.printStackTrace();
                new File(outputPath).delete();
                outputPath = null;
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * This class only ever sets the flag to false; callers set it to true.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
