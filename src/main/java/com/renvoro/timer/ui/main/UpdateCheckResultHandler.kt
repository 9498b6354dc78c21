/*
 * A result callback for AppUpdateChecker that ignores every result it receives.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.utils.AppUpdateChecker

internal val UpdateCheckResultHandler: (AppUpdateChecker.Result) -> Unit = { _ -> }
