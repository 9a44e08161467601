/*
 * Turns OkHttp's callback API into a suspending call. The coroutine resumes with the response or
 * the IOException, and cancelling the coroutine cancels the HTTP call.
 */
package com.obrolio.services.http

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.awaitCall(): Response {

	return suspendCancellableCoroutine { continuation ->
		continuation.invokeOnCancellation {
			cancel()
		}
		enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				if (!continuation.isCompleted) {
					continuation.resumeWithException(e)
				}
			}

			override fun onResponse(call: Call, response: Response) {
				if (!continuation.isCompleted) {
					// A response that arrives after the coroutine has completed, or whose
					// resumption is cancelled, is closed so its connection is released.
					continuation.resume(response) { _ -> response.close() }
				} else {
					response.close()
				}
			}
		})
	}
}
