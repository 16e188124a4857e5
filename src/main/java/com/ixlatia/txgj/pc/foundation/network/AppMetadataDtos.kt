/*
 * Maps the version-info response into the domain VersionInfo, normalizing the update method and
 * the list of stores on the way.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppUpdateMethod
import com.ixlatia.txgj.pc.core.network.VersionInfo

fun VersionInfoDto.toDomain(): VersionInfo {
    // The raw update-method value is converted by AppUpdateMethod.fromApiValue, which decides how
    // unrecognized values resolve.
    val method = AppUpdateMethod.fromApiValue(updateMethod)
    // A null list becomes empty, and entries are trimmed, blanks dropped and duplicates removed in
    // first-seen order, e.g. [" a", "", "a "] gives ["a"].
    val stores = supportedStores
        .orEmpty()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
    return VersionInfo(
        versionCode = versionCode,
        versionName = versionName,
        downloadUrl = downloadUrl,
        updateDescription = updateDescription,
        isForceUpdate = isForceUpdate,
        updateMethod = method,
        supportedStores = stores,
        fileSize = fileSize,
        releaseDate = releaseDate,
    )
}
