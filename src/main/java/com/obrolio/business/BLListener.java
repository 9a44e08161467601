/*
 * Callbacks around running an action: one before it runs, with context, handler, triggering view
 * and action node, and one after, also given its result.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.model.TreeNode;

public interface BLListener {
	public void onPreActionExecute(Context context, ActionHandler actionHandler, View actionButton, TreeNode action);
	public <T> void onPostActionExecute(Context context, ActionHandler actionHandler, View actionButton, TreeNode action, T result);
}
