/*
 * Shows one EULA dialog at a time for an SSO user and records the answer. The shared dialog field
 * is the guard: showEulaDialog returns early while it is set, and every listener clears it, as
 * clearDialog does from outside. Accepting stores a pending state and sends a positive
 * confirmation. Declining stores a declined state, sends a negative confirmation and pages back to
 * the first screen, as cancelling does.
 */
package com.obrolio.services

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.obrolio.activities.LayoutActivity
import com.obrolio.entities.SsoUser
import com.obrolio.logging.Logger
import com.obrolio.storage.StorageHandler
import com.obrolio.utils.Preferences

object EulaService {


	private var dialog: AlertDialog? = null
	private val TAG = EulaService::class.simpleName

	fun clearDialog() {
		dialog = null
	}

	/**
	 * Does nothing if a dialog is already tracked or getObrolioGtc returns null.
	 */
	fun showEulaDialog(user: SsoUser, accepted: String, declined: String) {

		if (dialog != null) {
			return
		}

		if (user.getObrolioGtc() == null) {
			Logger.log(Logger.LogGroup.INFO, TAG, "tried showing eula dialog but user gtc was null")
			return
		}

		val gtc = user.getObrolioGtc()

		Logger.log(Logger.LogGroup.INFO, TAG, "showing eula dialog")
        val context = StorageHandler.getInstance().getContext()
        val builder = AlertDialog.Builder(context)

		builder.setTitle(gtc.getTitle())
		builder.setMessage(gtc.getFormattedContent())
		builder.setPositiveButton(accepted, AcceptListener(user))
		builder.setNegativeButton(declined, DeclineListener(user))
		val alert = builder.create()
		alert.setOnCancelListener(CancelListener)
		// Stored before show, so a second call made while this dialog is open stops at the guard.
		dialog = alert
		alert.show()
	}

	object CancelListener : DialogInterface.OnCancelListener {

			override fun onCancel(di: DialogInterface?) {
				// go back to the first screen
				while(true){
                    val context = StorageHandler.getInstance().getContext()
					val viewPager = (context as LayoutActivity<*>).viewPager
					if(viewPager.currentItem <= 0) break
                    val context1 = StorageHandler.getInstance().getContext()
					(context1 as LayoutActivity<*>).goScreenBack()
				}
				dialog = null
			}

		}

	class DeclineListener(private val user: SsoUser) : DialogInterface.OnClickListener {
		override fun onClick(di: DialogInterface?, i: Int) {
			// The key joins a fixed prefix with the user name, so each user keeps a separate
			// answer.
			Preferences.putString("xyml" + user.getUserName(), "declined")
			EulaConfirmation.sendConfirmation(user.getUserName(), user.getUserId(), user.getTicket(), false)
			// go back to the first screen
			while(true){
                val context = StorageHandler.getInstance().getContext()
				val viewPager = (context as LayoutActivity<*>).viewPager
				if(viewPager.currentItem <= 0) break
                val context1 = StorageHandler.getInstance().getContext()
				(context1 as LayoutActivity<*>).goScreenBack()
			}
			dialog = null
		}
	}

	class AcceptListener(private val user: SsoUser) : DialogInterface.OnClickListener {

		override fun onClick(di: DialogInterface?, i: Int) {
			dialog = null
			Preferences.putString("xyml" + user.getUserName(), "pending")
			EulaConfirmation.sendConfirmation(user.getUserName(), user.getUserId(), user.getTicket(), true)
		}

	}
}
