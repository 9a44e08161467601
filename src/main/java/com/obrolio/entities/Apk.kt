package com.obrolio.entities

/**
 * APK info of an app from the server (api/apk/info/<appId>). appStoreToUse "obrolio" means the
 * in-house store, anything else Google Play.
 */
data class Apk (
    var appStoreToUse: String? = null,
    var apkName: String? = null,
    var properties: Properties? = null
)
