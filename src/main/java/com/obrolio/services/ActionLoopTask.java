/*
 * Runs the child actions of a TreeNode on an AsyncTask background thread. doInBackground passes
 * the node to runActions. In "infinite" mode, runActions repeats executeActions with a pause
 * between passes while stopped stays false; otherwise it runs one pass. Each pass takes the node's
 * children from the ActionResolver singleton and dispatches them in order, and the resolver's
 * shared whileActive flag can end a pass early.
 */
package com.obrolio.services;

import android.os.AsyncTask;
import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageHandler;

import java.util.List;

public class ActionLoopTask extends AsyncTask<TreeNode, Void, TreeNode> {

    private boolean stopped;
    private int delayMillis;
    private final String infiniteLabel = "infinite";
    private String loopMode;
    private View targetView;

    protected TreeNode runActions(TreeNode... params) {

        // Only the exact mode "infinite" loops; a null or any other mode runs the actions once.
        if (infiniteLabel.equals(loopMode)) {
            while (!stopped) {
                try {
                    executeActions(params[0]);
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            executeActions(params[0]);
        }

        return null;
    }

    private void executeActions(TreeNode... params) {
        List<TreeNode> actions = ActionResolver.getInstance().resolveChildActions(params[0]);
        for (final TreeNode node : actions) {
            // A true whileActive is consumed: it is reset to false and the rest of this pass is
            // skipped.
            if (!ActionResolver.getInstance().whileActive) {
                if (node.getKey().equals("gn:act_if")) {
                    ActionResolver.getInstance().evaluateIf(node, targetView);
                } else {
                    try {
                        ActionResolver.getInstance().resolveAction(node, targetView);
                    } catch (RuntimeException re) {
                        // retry on the UI thread
                        ((LayoutActivity)StorageHandler.getInstance().getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActionResolver.getInstance().resolveAction(node, targetView);
                            }
                        });
                        re.printStackTrace();
                    }
                }
            } else {
                ActionResolver.getInstance().whileActive = false;
                break;
            }
        }
    }


    /**
     * The actionResolver argument is not kept; every call goes through
     * ActionResolver.getInstance().
     */
    public ActionLoopTask(ActionResolver actionResolver, int delay, String mode, View v) {
        loopMode = mode;
        delayMillis = delay;
        targetView = v;
    }

    @Override
    protected TreeNode doInBackground(TreeNode... params) {
        return runActions(params);
    }
}
