package com.obrolio.logging

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class AppToast  {

    /**
     * The wrapped toast.
     */
    private var toast: Toast? = null
    private var toastId: String? = null
    private var text: String? = null
    private var isLongToast = false


    /**
     * With no toast, show() displays nothing but still logs "GnToast null null".
     */
    constructor() {
    }


    constructor(toast: Toast, toastId: String, toastText: String) {
        this.toast = toast
        this.text = toastText
        this.toastId = toastId
    }

    constructor(toast: Toast, toastId: String, toastText: String, isLongToast:Boolean) {
        this.toast = toast
        this.text = toastText
        this.isLongToast = isLongToast
        this.toastId = toastId
    }

    fun show() {
        // Posting to the main looper lets show() be called from any thread, since toasts need a
        // Looper thread.
        Handler(Looper.getMainLooper()).postDelayed({ toast?.show()
            // Repeated toasts from showFor skip this log; showFor logs once in onFinish instead.
            if(!this.isLongToast){
                Logger.log(Logger.LogGroup.INFO, TAG, "GnToast $toastId $text")
            }}, 1)
    }

    companion object {
        private val TAG = AppToast::class.simpleName

        /**
         * Please use this method in replacement of [Toast.makeText].
         *
         * @param context  The context to use. Usually your [android.app.Application] or [android.app.Activity] object.
         * @param textId   Identifier of the text, used for logging.
         * @param text     The text to show.
         * @param duration How long to display the message: either [Toast.LENGTH_SHORT] or [Toast.LENGTH_LONG].
         * @return The wrapped toast.
         */
        @JvmStatic
        fun makeText(context: Context, textId: CharSequence, text: CharSequence, duration: Int): AppToast {
            val toast = Toast.makeText(context, text, duration)
            return AppToast(toast, textId.toString(), text.toString())
        }

        /**
         * Shows the text as a short toast every two seconds for the given time.
         *
         * @param context  The context to use. Usually your [android.app.Application] or [android.app.Activity] object.
         * @param textId   Identifier of the text, used for logging.
         * @param text     The text to show.
         * @param durationInMillis How long to display the message, in milliseconds
         */
        @JvmStatic
        fun showFor(context: Context, textId: CharSequence, text: CharSequence, durationInMillis: Long) {
            val intervalInMillis = 2000
            // CountDownTimer ticks at start and then every 2000 ms. For example, 5000 ms ticks
            // near 5000, 3000 and 1000 ms left, which shows three short toasts.
            val longToastCoolDownTimer: CountDownTimer = object : CountDownTimer(durationInMillis, intervalInMillis.toLong()) {
                override fun onTick(msLeft: Long) {
                    val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
                    AppToast(toast, textId.toString(), text.toString(), true).show()
                }

                override fun onFinish() {
                    // This is logged once per showFor call, after the last tick.
                    Logger.log(Logger.LogGroup.INFO, TAG, "GnToast ${textId.toString()} ${text.toString()}")
                }
            }
            longToastCoolDownTimer.start()
        }
    }


}
