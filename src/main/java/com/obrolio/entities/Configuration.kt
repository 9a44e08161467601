package com.obrolio.entities

/**
 * APK repository settings from the server (api/general/configuration/all). apkRepoUrl ends with
 * "/"; apkRepoAppStoreToUse is "google" or "obrolio".
 */
data class Configuration (
    var apkRepoAppStoreToUse: String? = null,
    var apkRepoUrl: String? = null
)
