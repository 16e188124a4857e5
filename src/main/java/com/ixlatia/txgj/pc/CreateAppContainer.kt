package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppContainer
import com.ixlatia.txgj.pc.appshell.AppContainerOwner
import com.ixlatia.txgj.pc.appshell.LocalUiPreviewEnvironment
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences

/**
 * The container is built inside owner.create, and whatever that call returns becomes this
 * function's result.
 */
internal suspend fun createAppContainer(
    owner: AppContainerOwner,
    appPreferences: AppPreferences,
    preview: LocalUiPreviewEnvironment,
): AppContainer = owner.create {
    AppContainer.create(
        appPreferences,
        preview,
    )
}
