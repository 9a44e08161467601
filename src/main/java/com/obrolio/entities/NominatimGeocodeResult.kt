/*
 * Holds a latitude and longitude pair, each kept as text rather than numbers.
 */
package com.obrolio.entities

data class NominatimGeocodeResult (
    var lat: String,
    var lon: String
)
