package com.obrolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android would (README: start command): the Application from the manifest, the
 * launcher activity from the launcher intent, then each activity it starts; prints each screen's visible texts and
 * writes a PNG of it to target/screens. The server stand-in runs on this machine. The app is opened twice, as a
 * person would open it again after the first run; with -Dapp=NAME the configuration set src/test/resources/apps/NAME
 * is placed, zipped, in the configuration-set folder and the app is opened a third time with that app. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private int screen;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.server();
        TestSupport.grantPermissions();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open(launch);
        open(launch);
        String app = System.getProperty("app");
        if (app != null) {
            TestSupport.zipApp(app, "1");
            open(new Intent(launch).putExtra(Intent.EXTRA_TEXT, app));
        }
    }

    private void open(Intent intent) throws Exception {
        for (int step = 0; intent != null && step < 10; step++) {
            if (intent.getComponent() == null) {
                System.out.println("== started outside the app: " + intent);
                return;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The app starts its next screen from background work: run the main looper until it does.
            Intent[] next = new Intent[1];
            TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
            show(activity);
            intent = next[0];
        }
    }

    private void show(Activity activity) throws Exception {
        screen++;
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getName());
        for (String text : TestSupport.texts(root)) System.out.println("   " + text);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }
}
