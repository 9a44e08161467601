/*
 * Runs on its own thread, checks once a second until the application reports itself active, then
 * starts the given intent from the application context. If no activity can handle the intent, the
 * error is logged and not rethrown.
 */
package com.obrolio.utils

import android.content.Intent
import com.obrolio.ObrolioLauncherApplication

internal class ApkInstallRunner(private val intent: Intent) : Runnable {

    override fun run() {
        // the installer is only started once the application is active
        while (!ObrolioLauncherApplication.isActive()) {
            Thread.sleep(1000)
        }
        try {
            ObrolioLauncherApplication.instance.applicationContext.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            e.printStackTrace()
            com.obrolio.logging.Logger.log(com.obrolio.logging.Logger.LogGroup.EXCEPTION, ApkInstallRunner::class.java.name, "Activity not found exception: " + e.message)
        }
    }
}
