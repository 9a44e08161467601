/*
 * Builds a plain-text report: a header, the launcher's version code, then one "name: version" line
 * per app from AppFiles, read as app_version from that app's common.xml.
 */
package com.obrolio.logging;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppFiles;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.XmlUtils;

public class AppInfo {

	public static String buildInfo() {
		String result = "***APPLICATION INFO***\n" +
				"obrolio launcher: " + DeviceInfo.appVersionCode() + "\n";
		for (String app: AppFiles.INSTANCE.getAppNames()) {
			result += app + ": " + XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp(app)).resolveChild("common.xml"), "app_version") + "\n";
		}
		return result;
	}
}
