/*
 * Suspends until the given deferred completes, then returns its integer result.
 */
package com.selvavo.iqosneon.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun establishGattSvcStatus(deferred: CompletableDeferred<Int>): Int = deferred.await()
