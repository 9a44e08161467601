/*
 * A plain Thread that turns coordinates into an address text and hands that text back to the GPS
 * tracking service. run makes a blocking GET on the shared HTTP client and reads the display_name
 * field from the JSON body. It then posts the result, with the latitude and longitude the thread
 * was created with, to the main looper, so deliverAddress runs on the main thread. The handback is
 * posted after a failed lookup or a non-200 answer too, with an empty text.
 */
package com.obrolio.services.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.services.GpsTrackingService;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reverse geocoding off the main thread: GETs the Nominatim "reverse" URL and hands the
 * "display_name" of the answer to the GPS service on the main thread ("" when the lookup failed).
 */
public class HttpGetTask extends Thread {

    private static final String TAG = "com.obrolio.services.http.HttpGetTask";

    private final String url;
    private final GpsTrackingService target;
    private final String latitude;
    private final String longitude;

    public HttpGetTask(Context context, String url, int mode, GpsTrackingService target, String latitude, String longitude) {
        this.url = url;
        this.target = target;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        String address = "";
        Request request = new Request.Builder().url(url).addHeader("Accept", "application/json").get().build();
        try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
            if (response.code() == 200) {
                JsonNode result = ObrolioLauncherApplication.objectMapper.readTree(response.body().string());
                // path returns a missing node instead of null, so an answer without the field
                // gives the empty default.
                address = result.path("display_name").asText("");
            } else {
                Logger.log(Logger.LogGroup.CONNECTION, TAG, "reverse geocoding answered " + response.code());
            }
        } catch (IOException e) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "reverse geocoding failed: " + e.getMessage());
        }
        // The posted lambda needs an effectively final copy of address.
        final String found = address;
        new Handler(Looper.getMainLooper()).post(() -> target.deliverAddress(latitude, longitude, found));
    }
}
