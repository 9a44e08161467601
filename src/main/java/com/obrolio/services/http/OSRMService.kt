/*
 * Requests a route through the given waypoints from the geo server's viaroute endpoint and parses
 * the reply into an OSRMResult.
 */
package com.obrolio.services.http

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.OSRMResult
import com.obrolio.launchersupport.ServerEndpoints
import com.obrolio.logging.Logger
import com.obrolio.actions.LocationValue
import okhttp3.Request
import kotlin.coroutines.cancellation.CancellationException

object OSRMService {

	private val TAG = OSRMService::class.simpleName

	private const val ROUTE_SUFFIX = "&alt=false&instructions=false&z=1"

	private lateinit var baseUrl: String

	/**
	 * Any exception other than cancellation during the call or parsing is caught and null is returned.
	 */
	suspend fun getRouteData(waypoints: List<LocationValue>): OSRMResult? {
		// The base URL is looked up again on every call, not cached between requests.
		baseUrl = ServerEndpoints.getGeoUrl("viaroute?")!!

		// only waypoints with a set, non-zero position are sent
		val locationValues = StringBuilder()
		waypoints.filter {
			(it.point != null && it.point!!.latitude != 0.0 && it.point!!.longitude != 0.0)
		}.forEach {
			// Example: waypoints (52.5, 13.4) and (48.1, 11.6) give
			// "&loc=52.5,13.4&loc=48.1,11.6", and ROUTE_SUFFIX is then appended.
			locationValues.append("&loc=")
			locationValues.append(it.point!!.latitude)
			locationValues.append(",")
			locationValues.append(it.point!!.longitude)
		}

		val request = Request.Builder()
				.url(baseUrl+locationValues.toString()+ROUTE_SUFFIX)
				.addHeader("Accept-Encoding", "identity")
				.build()

		var result: OSRMResult? = null

		try {

			val call = ObrolioLauncherApplication.getHttpClient().newCall(request)
			val response = call.awaitCall()
			if (response.code != 200) {
				Logger.log(TAG, "Bad response routeData not retrieved, server responded: " + response.code)
				response.close()
				return null
			}

			result = ObrolioLauncherApplication.jsonMapper.readValue(response.body?.string(), OSRMResult::class.java)
			response.body?.close()

			return result

		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return result

	}
}
