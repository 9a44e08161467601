/*
 * Implements both BLListener callbacks as empty methods, so a subclass such as BLLoader overrides
 * only what it needs and its super calls do nothing.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.model.TreeNode;

public class BLAdapter implements BLListener {
	@Override
	public <T> void onPostActionExecute(Context context, ActionHandler actionHandler, View actionButton,
			TreeNode action, T result) {

	}

	@Override
	public void onPreActionExecute(Context context, ActionHandler actionHandler, View actionButton,
			TreeNode action) {

	}
}
