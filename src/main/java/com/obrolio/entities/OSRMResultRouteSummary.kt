/*
 * Holds a route's total distance as a whole Long number.
 */
package com.obrolio.entities

data class OSRMResultRouteSummary (var total_distance : Long)
