/*
 * Suspends until the notification deferred completes, then returns its integer status.
 */
package com.selvavo.iqosneon.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun enableNotificationsStatus(deferred: CompletableDeferred<Int>): Int = deferred.await()
