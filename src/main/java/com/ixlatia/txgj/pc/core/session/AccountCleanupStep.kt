/*
 * Names three account cleanup steps: records and cache, preferences, and credentials.
 */
package com.ixlatia.txgj.pc.core.session

enum class AccountCleanupStep {
    RecordsAndCache,
    Preferences,
    Credentials
}
