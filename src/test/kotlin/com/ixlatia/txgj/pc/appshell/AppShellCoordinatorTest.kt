/*
 * Drives AppShellCoordinator through navigation sequences and checks its state after each call,
 * with no UI involved. The tests cover section switching and the settings requests it queues. They
 * cover the rule that leaving for settings, a record or a purchase tab closes the workbench, and
 * the editor's exit guard that can hold navigation back. They also cover busy-workbench
 * confirmations on close and quit, and when the search overlay may open.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.AppSection
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.mine.MineMarketingTab
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppShellCoordinatorTest {
    private val source = listOf(File("a.png"))

    @Test
    fun `the rail switches sections and Settings opens the account pane`() {
        val shell = AppShellCoordinator()
        assertEquals(AppSection.Home, shell.state.selectedSection)

        shell.selectSection(AppSection.Records)
        assertEquals(AppSection.Records, shell.state.selectedSection)

        shell.selectSection(AppSection.Settings)
        assertEquals(AppSection.Settings, shell.state.selectedSection)
        // Choosing Settings queues the Account menu and counts one overview request.
        assertEquals(SettingsMenu.Account, shell.state.pendingSettingsMenu)
        assertEquals(1, shell.state.accountOverviewRequest)

        // Opening the account pane again still counts, so the pane resets to its overview.
        shell.consumePendingSettingsMenu()
        shell.openSettingsMenu(SettingsMenu.Account)
        assertEquals(2, shell.state.accountOverviewRequest)
    }

    @Test
    fun `leaving the workbench for settings, a record or a purchase tab closes it`() {
        val shell = AppShellCoordinator()
        shell.openWorkbench(AppFeature.CHANGE_SIZE, source)
        assertNotNull(shell.state.workbenchSession)

        // Opening a settings menu closes the workbench and queues the menu.
        shell.openSettingsMenu(SettingsMenu.Appearance)
        assertNull(shell.state.workbenchSession)
        assertEquals(SettingsMenu.Appearance, shell.state.pendingSettingsMenu)

        shell.openWorkbench(AppFeature.CHANGE_SIZE, source)
        // openRecord both closes the workbench and moves to Records with id 7 selected.
        shell.openRecord(7L)
        assertNull(shell.state.workbenchSession)
        assertEquals(AppSection.Records, shell.state.selectedSection)
        assertEquals(7L, shell.state.selectedRecordId)

        shell.openWorkbench(AppFeature.CHANGE_SIZE, source)
        // The purchase tab is reached through the Settings section, where it waits as the pending
        // tab.
        shell.openMineMarketingTab(MineMarketingTab.ScorePurchase)
        assertNull(shell.state.workbenchSession)
        assertEquals(AppSection.Settings, shell.state.selectedSection)
        assertEquals(MineMarketingTab.ScorePurchase, shell.state.pendingMineMarketingTab)
    }

    @Test
    fun `the editor exit guard decides whether navigation goes on`() {
        val shell = AppShellCoordinator()
        shell.openWorkbench(AppFeature.IMAGE_EDITOR, emptyList())
        var pending: (() -> Unit)? = null
        // The guard gets a proceed callback, and keeping it instead of calling it holds the
        // navigation back.
        shell.registerEditorExitGuard { proceed -> pending = proceed }

        shell.selectSection(AppSection.Settings)
        assertNotNull(shell.state.workbenchSession, "held until the editor lets go")
        // Until proceed runs, the section is still Home and the session stays open.
        assertEquals(AppSection.Home, shell.state.selectedSection)

        // Calling the kept callback finishes the held navigation: the workbench closes and
        // Settings is selected.
        pending!!.invoke()
        assertNull(shell.state.workbenchSession)
        assertEquals(AppSection.Settings, shell.state.selectedSection)

        // Closing the workbench dropped the guard, so later navigation runs at once.
        shell.openRecord(3L)
        assertEquals(AppSection.Records, shell.state.selectedSection)
    }

    @Test
    fun `a busy workbench asks before closing or quitting`() {
        val shell = AppShellCoordinator()
        assertTrue(shell.requestApplicationExit(), "idle: quit at once")

        shell.openWorkbench(AppFeature.CHANGE_SIZE, source)
        shell.updateWorkbenchBusy(true)

        // With busy set, a close request only shows the confirmation and keeps the session.
        shell.requestCloseWorkbench()
        assertNotNull(shell.state.workbenchSession)
        assertTrue(shell.state.workbenchExitConfirmVisible)

        // Quitting is refused too and raises its own confirmation, which dismissing hides again.
        assertFalse(shell.requestApplicationExit())
        assertTrue(shell.state.applicationExitConfirmVisible)
        shell.dismissApplicationExitConfirmation()
        assertFalse(shell.state.applicationExitConfirmVisible)

        // closeWorkbench closes without asking and clears the busy flag, so the next quit request
        // succeeds at once.
        shell.closeWorkbench()
        assertNull(shell.state.workbenchSession)
        assertFalse(shell.state.workbenchBusy)
        assertTrue(shell.requestApplicationExit())
    }

    @Test
    fun `search opens only over the plain shell`() {
        val shell = AppShellCoordinator()
        assertFalse(shell.openSearchOverlay(additionalBlockingOverlay = true), "login dialog showing")
        // toggleSearchOverlay returns true both when it opens and when it closes the overlay, so
        // its result is not the new visibility.
        assertTrue(shell.toggleSearchOverlay(additionalBlockingOverlay = false))
        assertTrue(shell.state.searchOverlayVisible)
        assertTrue(shell.toggleSearchOverlay(additionalBlockingOverlay = false))
        assertFalse(shell.state.searchOverlayVisible)

        shell.openWorkbench(AppFeature.CHANGE_SIZE, source)
        // An open workbench blocks search just as a login dialog does.
        assertFalse(shell.openSearchOverlay(additionalBlockingOverlay = false))
    }
}
