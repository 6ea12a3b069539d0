/*
 * Allocates a large int array off the main thread about once a second and keeps it in a shared
 * list, until the coroutine is cancelled or a newer generation starts.
 */
package com.jalvevan.android.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.retainArrays(
    retainedArraysLock: Any,
    generation: Int,
    retainedArrays: MutableList<IntArray>,
    allocationGeneration: MutableState<Int>,
    retainedArrayCount: MutableState<Int>,
) {
    while (isActive) {
        // 10,000,000 ints take roughly 40 MB per array.
        val fakeArray = withContext(Dispatchers.Default) { IntArray(10_000_000) }
        // Stops here if the job was cancelled during the allocation, before the list is touched.
        ensureActive()
        synchronized(retainedArraysLock) {
            // Only keep the array while this allocation run is still the current one.
            if (generation == allocationGeneration.value) {
                retainedArrays.add(fakeArray)
                // The count is read under the same lock, so it matches the list size.
                retainedArrayCount.value = retainedArrays.size
            }
        }
        delay(1_000)
    }
}
