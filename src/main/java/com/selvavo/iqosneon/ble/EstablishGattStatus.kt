/*
 * Suspends until the GATT deferred completes, then returns its integer status.
 */
package com.selvavo.iqosneon.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun establishGattStatus(deferred: CompletableDeferred<Int>): Int = deferred.await()
