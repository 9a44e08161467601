/*
 * Wraps a route summary, which carries one total distance value.
 */
package com.obrolio.entities

data class OSRMResult (var route_summary: OSRMResultRouteSummary)
