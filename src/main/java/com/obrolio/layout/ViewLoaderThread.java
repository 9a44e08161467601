/*
 * Runs on a background thread that walks every layout name from AppFiles and loads the root
 * layouts for which no view id is resolved. When the walk ends, it tells the activity's message
 * handler that loading is done. It reads the activity's screenArgs and screenIds and the static
 * ViewCache, and it sets hasPendingUpdate before sending the message. Afterwards it enters a
 * Looper, so the thread stays alive to process messages. interrupt sets a flag that ends the walk
 * over names early.
 */
package com.obrolio.layout;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrolio.actions.ActionEvent;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;
import com.obrolio.utils.ViewUtils;

import java.util.Arrays;
import java.util.Map;

//
// Loads the top level views of the app directory in a background thread
//
public class ViewLoaderThread extends Thread
{
    public static String TAG = "com.obrolio.layout.a";

    private Handler messageHandler;
    private LayoutActivity<?> activity;

    public Handler callbackHandler = null;

    private volatile boolean stopRequested = false;

    public ViewLoaderThread(LayoutActivity activity, Handler messageHandler, Handler callbackHandler)
    {
        this.messageHandler = messageHandler;
        this.activity = activity;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void run()
    {
        setName("child");
        // Looper.prepare must come before the Looper.loop call at the end, which throws without
        // it.
        Looper.prepare();

        for (String viewName: AppFiles.INSTANCE.getLayoutNames())
        {
            // A stop request returns before the completion message is sent or the looper starts.
            if (stopRequested)
                return;

            String secondaryScreen = null;
            if (activity.screenArgs != null)
            {
                for (Map.Entry<String, String[]> screenArg: activity.screenArgs.entrySet())
                {
                    // Each screen argument lists view references in the form "@+id/name". The
                    // first argument whose list contains this view's reference gives the secondary
                    // screen.
                    if (Arrays.asList(screenArg.getValue()).contains("@+id/" + viewName))
                    {
                        secondaryScreen = screenArg.getKey();
                        break;
                    }
                }
            }

            // Skip views that are already cached unless they are referenced by another screen
            if (!ViewCache.containsView(ViewUtils.findViewId(ViewUtils.getScreenLayout(activity, viewName), activity.screenIds)) ||
            secondaryScreen != null)
            {
                int viewId = ViewUtils.findViewId(ViewUtils.getScreenLayout(activity, viewName), activity.screenIds);

                // Try again with specified name
                if (secondaryScreen != null && ViewCache.containsView(ViewUtils.findViewId(ViewUtils.getScreenLayout(activity,
                secondaryScreen), activity.screenIds)))
                {
                    viewId = ViewUtils.findViewId(ViewUtils.getScreenLayout(activity, secondaryScreen), activity.screenIds);
                }

                // Loading happens only when no id was resolved (-1) and the name passes
                // isRootName.
                if (viewId == -1)
                {
                    if (ViewUtils.isRootName(viewName))
                    {
                        ViewUtils.loadLayout(ViewUtils.getScreenLayout(activity, viewName), activity.getResources().getConfiguration().orientation, true);
                    }
                }
            }
        }

        activity.hasPendingUpdate = true;

        // Notify the handler that loading has finished
        Message msgObj = messageHandler.obtainMessage();
        msgObj.obj = ActionEvent.KIND_SECONDARY;
        messageHandler.sendMessage(msgObj);

        Looper.loop();
    }

    @Override
    public void interrupt()
    {
        super.interrupt();
        stopRequested = true;
    }
}
