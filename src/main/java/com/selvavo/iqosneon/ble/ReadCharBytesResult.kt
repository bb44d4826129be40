/*
 * Suspends until the pending read completes, then returns its bytes or null.
 */
package com.selvavo.iqosneon.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun readCharBytesResult(pending: CompletableDeferred<ByteArray?>) = pending.await()
