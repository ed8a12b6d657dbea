/*
 * Holds a process-wide foreground flag, volatile so that writes are visible across threads.
 */
package com.raltarel.app

object CodexAppState {
    @Volatile var foreground: Boolean = false
}
