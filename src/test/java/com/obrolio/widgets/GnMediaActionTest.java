/*
 * Drives media widgets of test app "svc" through Robolectric. A click on a widget's button records
 * an activity started for result; the test checks its request code, hands back a result and reads
 * the widget's "#n" counter. A fake camera activity is registered so the image-capture intent
 * resolves. Two MediaRecorder shadows create the output file in prepare, and one also throws from
 * stop, to test the audio dialog with a kept and a dropped recording. One test gives a gallery of
 * natural sizes the address of a file that does not exist.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.R;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.storage.GnValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Media capture in the test app "svc": each capture's result reaches its media widget; a photo shows in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class GnMediaActionTest {

    /**
     * Clicks the button inside the named widget and returns the next activity the activity started
     * for result; Robolectric returns null if none was started.
     */
    private static ShadowActivity.IntentForResult capture(LayoutActivity activity, String widget) {
        GnMediaAction action = TestSupport.view(activity, widget);
        TestSupport.click(action.findViewById(R.id.enMediaActionButton));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Reads the widget's counter text, e.g. "#1" after one file and "#0" with none.
     */
    private static String counter(LayoutActivity activity, String widget) {
        GnMediaAction action = TestSupport.view(activity, widget);
        return ((TextView) action.findViewById(R.id.enMediaActionTextView)).getText().toString();
    }

    @Test
    public void capturedMediaReachTheirWidgetsAndAPhotoShowsInTheGallery() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        LayoutActivity activity = TestSupport.startTestApp("svc");
        // Registers the fake camera for ACTION_IMAGE_CAPTURE in the shadow package manager so the
        // capture intent resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ShadowActivity.IntentForResult photo = capture(activity, "photo");
        assertEquals(2, photo.requestCode);
        // The photo intent carries its own output URI; an 8x6 JPEG is written there as a camera
        // would. RESULT_OK then comes with null data because the image is already at that URI.
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        GnMediaGallery gallery = TestSupport.view(activity, "gallery");
        // The gallery fills asynchronously, so this polls up to 2000 ms for a first child.
        assertTrue(TestSupport.waitFor(() -> gallery.getChildCount() > 0, 2000));
        assertEquals("#1", counter(activity, "photo"));

        ShadowActivity.IntentForResult picked = capture(activity, "picked");
        assertEquals(7, picked.requestCode);
        // A picked file comes back as the result intent's data URI.
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/old.jpg")));
        assertEquals("#1", counter(activity, "picked"));

        ShadowActivity.IntentForResult video = capture(activity, "video");
        assertEquals(3, video.requestCode);
        Uri clip = Uri.parse("file:///sdcard/DCIM/clip.mp4");
        // Gives the shadow retriever a 4500 duration for this clip, so metadata read from it
        // returns a value.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(clip));
        assertEquals("#1", counter(activity, "video"));

        ShadowActivity.IntentForResult document = capture(activity, "document");
        assertEquals(8, document.requestCode);
        shadowOf(activity).receiveResult(document.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/report.pdf")));
        assertEquals("#1", counter(activity, "document"));

        ShadowActivity.IntentForResult signature = capture(activity, "signature");
        assertEquals(6, signature.requestCode);
        // The signature result carries its file path in the KEY_SIGNATURE_PATH extra instead of a
        // data URI.
        shadowOf(activity).receiveResult(signature.intent, Activity.RESULT_OK, new Intent().putExtra("KEY_SIGNATURE_PATH", "/sdcard/signature.png"));
        assertEquals("#1", counter(activity, "signature"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryOfNaturalSizesKeepsAPhotoWhoseFileIsGone() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("svc");
        GnMediaGallery gallery = TestSupport.view(activity, "gallery");
        // false selects natural item sizes; the address set next points to a file that does not
        // exist, yet getData must still return it.
        gallery.setitemSameSize(false);
        DtMedia media = new DtMedia();
        media.getMediaAddress().add(new MediaAddress("/sdcard/DCIM/gone.jpg"));
        gallery.setData(new GnValue(media));
        assertEquals("/sdcard/DCIM/gone.jpg", ((DtMedia) gallery.getData().getValue()).getMediaAddress().get(0).getMediaAddress());
    }

    /** The device's recorder: like a phone's, prepare() creates the output file that start() then records into. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // The parent's prepare runs first; getOutputPath is the output path the recorder was
            // given. createNewFile's false result for an existing file is ignored. IOException is
            // wrapped because prepare declares no checked exception here.
            super.prepare();
            try {
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts a recording with the widget's button; the recording counts as the widget's one file. */
    private static AlertDialog record(LayoutActivity activity, GnMediaAction action) {
        TestSupport.click(action.findViewById(R.id.enMediaActionButton));
        // The counter already reads "#1" right after the click, while recording is still running.
        assertEquals("#1", counter(activity, "audio"));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void anAudioRecordingReachesItsWidgetAndTheDialogStopsIt() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("svc");
        GnMediaAction action = TestSupport.view(activity, "audio");
        AlertDialog recording = record(activity, action);
        assertTrue(recording.isShowing());

        // The dialog's positive button stops the recording and must close the dialog.
        TestSupport.click(recording.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(!recording.isShowing());
        File file = new File(action.getStoredPaths().getMediaAddress().get(0).getMediaAddress());
        // The stored file must exist and be named "widget", the widget's id, then "_audio_"; the
        // name is the failure message.
        assertTrue(file.getName(), file.exists() && file.getName().startsWith("widget" + action.getId() + "_audio_"));
    }

    /** A recorder whose stop fails, as a phone's does when stop comes before any audio was captured. */
    @Implements(MediaRecorder.class)
    public static class EmptyMediaRecorder extends DeviceMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Thrown on every stop, so this recorder never finishes a recording.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = EmptyMediaRecorder.class)
    public void aRecordingWhoseStopFailsLeavesNoAddressInItsWidget() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("svc");
        TestSupport.click(record(activity, TestSupport.view(activity, "audio")).getButton(AlertDialog.BUTTON_POSITIVE));
        // The failed stop takes the counter from "#1" back to "#0", so no address stays in the
        // widget.
        assertEquals("#0", counter(activity, "audio"));
    }
}
