package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppContainer
import com.ixlatia.txgj.pc.appshell.AppContainerOwner
import com.ixlatia.txgj.pc.appshell.LocalUiPreviewEnvironment
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences

/**
 * The container is built inside create, and whatever that call returns becomes this function's
 * result: null when the owner was closed meanwhile.
 */
internal suspend fun AppContainerOwner.loadAppContainer(
    appPreferences: AppPreferences,
    preview: LocalUiPreviewEnvironment?,
): AppContainer? = create {
    AppContainer.create(
        appPreferences,
        preview,
    )
}
