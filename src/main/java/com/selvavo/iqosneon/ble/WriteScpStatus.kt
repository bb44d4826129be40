/*
 * Suspends until the write deferred completes, then returns its integer status.
 */
package com.selvavo.iqosneon.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun writeScpStatus(deferred: CompletableDeferred<Int>): Int = deferred.await()
