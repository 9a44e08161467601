/*
 * Starts test app "logs" and clicks its "sendLogs" view, then checks the resulting
 * ACTION_SEND_MULTIPLE intent. Its recipients must be CrashReporter.RECIPIENTS. It must carry
 * exactly two content URIs in EXTRA_STREAM, each readable through the activity's ContentResolver.
 * The first file must contain an info line from a tag starting "com.obrolio.".
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.utils.CrashReporter;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GnLogSenderTest {

    /** The log sender of a layout packs the log and the settings into files and hands them to a mail app. */
    @Test
    public void sendLogsOpensAMailWithTheLogFiles() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("logs");
        TestSupport.click(TestSupport.view(activity, "sendLogs"));

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(CrashReporter.RECIPIENTS, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        List<String> texts = new ArrayList<>();
        for (Uri file : files) {
            // A mail app in another process could not open a plain file path, so every stream must
            // be a content URI.
            assertEquals("a mail app reads the files through the provider", "content", file.getScheme());
            try (InputStream in = activity.getContentResolver().openInputStream(file)) {
                texts.add(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        // Only the first file is searched for log lines; the second is only required to be
        // readable. Its text is the failure message.
        assertTrue(texts.get(0), texts.get(0).contains("I/com.obrolio."));
    }
}
