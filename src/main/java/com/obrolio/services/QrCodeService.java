/*
 * Wraps BaseQrCodeService with localized scanner texts and passes a scanned value to a
 * ProcessFinishListener. A looked-up string that still starts with ResourceKeys.STRING_PREFIX
 * counts as unresolved and is passed on as null. updateLabels re-reads the prompt and button texts
 * but leaves the empty confirmation message alone. The pending result pair is stored here for
 * other code to read and set.
 */
package com.obrolio.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.android.qrcodeservice.BaseQrCodeService;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.services.callbacks.ProcessFinishListener;

import java.util.AbstractMap;

public class QrCodeService extends BaseQrCodeService
{
	private ProcessFinishListener callback;
	private String launcherName;
	private AbstractMap.SimpleEntry<Integer, TreeNode> pendingResult = null;

	public QrCodeService(Context context, String deviceId, int serviceId, ProcessFinishListener callback)
	{
		super(context, deviceId);

		setServiceId(serviceId);
		this.callback = callback;

		this.launcherName = ObrolioLauncherApplication.getLocaleCode();

		String pointCameraAtBarcodeStr = StringResources.getInstance().getString("@string/$qrServiceLauncherPointCameraAtBarcode");
		String confirmBarcodeStr = StringResources.getInstance().getString("@string/$qrServiceLauncherConfirmBarcodeButton");

		// Passing null rather than the raw resource key keeps an unresolved key off the screen.
		setPromptMessage(pointCameraAtBarcodeStr.startsWith(ResourceKeys.STRING_PREFIX) ? null : pointCameraAtBarcodeStr);		// point camera to barcode message
		setConfirmationMessage("");														// confirmation message (empty)
		setConfirmButtonText( !confirmBarcodeStr.startsWith(ResourceKeys.STRING_PREFIX) ? confirmBarcodeStr : null );		// confirmation button
	}

	public void updateLabels() {
		String pointCameraAtBarcodeStr = StringResources.getInstance().getString("@string/$qrServiceLauncherPointCameraAtBarcode");
		String confirmBarcodeStr = StringResources.getInstance().getString("@string/$qrServiceLauncherConfirmBarcodeButton");

		setPromptMessage( pointCameraAtBarcodeStr.startsWith(ResourceKeys.STRING_PREFIX) ? null : pointCameraAtBarcodeStr );
		setConfirmButtonText( confirmBarcodeStr.startsWith(ResourceKeys.STRING_PREFIX) ? null : confirmBarcodeStr );
	}

	public AbstractMap.SimpleEntry<Integer, TreeNode> getPendingResult() {
		return pendingResult;
	}

	public void setPendingResult(AbstractMap.SimpleEntry<Integer, TreeNode> pendingResult) {
		this.pendingResult = pendingResult;
	}

	/**
	 * Request code 1 with resultCode -1 (Activity.RESULT_OK) is the only case forwarded; a cancel
	 * or any other code is ignored without a callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Bundle output;
		// check that a barcode was scanned successfully
		if ((requestCode == 1) && (resultCode == -1))
		{
			output = new Bundle();
			// The scanner's "resultDisplayValue" extra reaches the listener under the key "QR".
			output.putString("QR", data.getStringExtra("resultDisplayValue"));
			callback.processFinish(output);
		}
	}
}
