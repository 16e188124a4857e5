/*
 * Starts the desktop app by preparing the runtime, recording a startup trace mark and running a
 * Compose application whose body loads the app container off the UI thread and shows the window.
 * DesktopApp keeps the loaded container, a failure flag and a retry counter in remembered state.
 * The loading effect is keyed on the counter, so raising it runs a fresh load. The window gets
 * null dependencies until a load succeeds.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.application

import com.ixlatia.txgj.pc.appshell.AppContainer
import com.ixlatia.txgj.pc.appshell.AppContainerOwner
import com.ixlatia.txgj.pc.appshell.LocalUiPreviewEnvironment
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.DesktopStartupTrace
import com.ixlatia.txgj.pc.foundation.platform.MacAppStoreBridge
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun main() {
    // Called before the trace mark and before any Compose code runs.
    MacAppStoreBridge.prepareRuntime()
    DesktopStartupTrace.mark("main")
    launchApplication()
}

private fun launchApplication() {
    application {
        DesktopApp()
    }
}

/**
 * The application body: preferences, the container loaded in the background (retry after a
 * failure) and the window.
 */
@Composable
fun ApplicationScope.DesktopApp() {
    val uiPreviewEnvironment = remember {
        // Only in UI preview launch mode does a local environment exist; it then supplies the
        // preferences and is passed to the loader.
        if (DesktopLaunchMode.isUiPreview) LocalUiPreviewEnvironment() else null
    }
    val appPreferences = remember { uiPreviewEnvironment?.appPreferences ?: AppPreferences() }
    val ownership = remember { AppContainerOwner() }
    val appContainerState = remember { mutableStateOf<AppContainer?>(null) }
    val failedState = remember { mutableStateOf(false) }
    val retryRequestState = remember { mutableStateOf(0) }

    DisposableEffect(ownership) {
        // The key never changes, so the owner is closed once, when DesktopApp leaves the
        // composition.
        onDispose { ownership.close() }
    }

    // Re-runs whenever a retry is requested
    LaunchedEffect(retryRequestState.value) {
        failedState.value = false
        try {
            // The load runs on the IO dispatcher, and the result is assigned after returning to
            // the effect's own context.
            appContainerState.value = withContext(Dispatchers.IO) {
                ownership.loadAppContainer(appPreferences, uiPreviewEnvironment)
            }
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            error.printStackTrace()
            failedState.value = true
        }
    }

    val dependencies = appContainerState.value?.dependencies
    val hasFailed = failedState.value
    val requestRetry = remember {
        {
            // The guard makes extra calls during a load do nothing: the counter goes from 0 to 1
            // on the first call and stays at 1 until the next failure.
            if (failedState.value) {
                failedState.value = false
                retryRequestState.value++
            }
        }
    }

    DesktopAppWindow(
        dependencies,
        appPreferences,
        hasFailed,
        requestRetry,
        ::exitApplication,
    )
}
