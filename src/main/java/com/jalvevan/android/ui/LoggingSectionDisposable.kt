/*
 * Disposal result that stops the allocation loop and drops every retained array when the effect
 * leaves.
 */
package com.jalvevan.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class LoggingSectionDisposable(
    private val retainedArraysLock: Any,
    private val scope: DisposableEffectScope,
    private val allocationGeneration: MutableState<Int>,
    private val allocationJob: MutableState<Job?>,
    private val retainedArrays: MutableList<IntArray>,
) : DisposableEffectResult {
    override fun dispose() {
            // Bumping the generation first means an array still being allocated fails the
            // generation check in retainArrays, so it is not added after the clear.
            allocationGeneration.value += 1
            allocationJob.value?.cancel()
            synchronized(retainedArraysLock) {
                retainedArrays.clear()
            }
            runCatching { Runtime.getRuntime().gc() }
    }
}
