/*
 * Mutable holder for build metadata: text fields start null and SDK levels start at zero.
 */
package com.obrolio.entities

class Properties {
    var buildDateTime: String? = null
    var gitCommitHash: String? = null
    var version: String? = null
    var versionCode: String? = null
    var targetSdk = 0
    var minSdk = 0
}
