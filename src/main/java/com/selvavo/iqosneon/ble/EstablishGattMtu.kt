/*
 * Suspends until the MTU deferred completes, then returns its integer value.
 */
package com.selvavo.iqosneon.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun establishGattMtu(deferred: CompletableDeferred<Int>): Int = deferred.await()
