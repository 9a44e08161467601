/*
 * Geocodes a free-text address through the geo server's search endpoint and parses the JSON array
 * into results. A non-200 code closes the response and returns null. A parse failure is printed
 * and also returns null. An IOException from awaitCall is not caught and reaches the caller.
 */
package com.obrolio.services.http

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.NominatimGeocodeResult
import com.obrolio.launchersupport.ServerEndpoints
import com.obrolio.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request

object NominatimService {

	private val TAG = NominatimService::class.simpleName

	suspend fun geocode(address: String): Array<NominatimGeocodeResult>? {

		val client = OkHttpClient()

		val request = Request.Builder()
				.url(ServerEndpoints.getGeoUrl("search.php?format=json&q=")!! + address)
				.addHeader("content-type", "application/json")
				.build()

		val response = client.newCall(request).awaitCall()

		if (response.code != 200) {
			Logger.log(TAG, "Bad response geocoding not executed, server responded: " + response.code)
			response.close()
			return null
		}

		var result:Array<NominatimGeocodeResult>? = null

		try {
			result = ObrolioLauncherApplication.jsonMapper.readValue(response.body?.string(), Array<NominatimGeocodeResult>::class.java)
		} catch (e: Exception) {
			e.printStackTrace()
		}

		response.body?.close()

		return result

	}



}
