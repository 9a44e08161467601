/*
 * Fans each action callback out to every listener stored in blClasses, after running the empty
 * BLAdapter version through super. The orientation passed to the constructor is only stored.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.model.TreeNode;

import java.util.HashMap;
import java.util.Map;

public class BLLoader extends BLAdapter {

	private int orientation;
	private static String TAG = BLLoader.class.getName();
	private static String BUSINESS_LOGIC_JAR;

	/**
	 * Listeners keyed by name; as a HashMap it calls them in no fixed order, and each receives the
	 * same arguments, including the result.
	 */
	Map<String, BLListener> blClasses = new HashMap<>();

	public BLLoader(int orientation) {
		this.orientation = orientation;
	}

	public void loadBusinessLogic() {
	}

	@Override
	public <T> void onPostActionExecute(Context context, ActionHandler actionHandler, View actionButton, TreeNode action, T result) {
		super.onPostActionExecute(context, actionHandler, actionButton, action, result);
		for (Map.Entry<String, BLListener> blClass : blClasses.entrySet()) {
			blClass.getValue().onPostActionExecute(context, actionHandler, actionButton, action, result);
		}
	}

	@Override
	public void onPreActionExecute(Context context, ActionHandler actionHandler, View actionButton, TreeNode action) {
		super.onPreActionExecute(context, actionHandler, actionButton, action);

		for (Map.Entry<String, BLListener> blClass : blClasses.entrySet()) {
			blClass.getValue().onPreActionExecute(context, actionHandler, actionButton, action);
		}
	}
}
