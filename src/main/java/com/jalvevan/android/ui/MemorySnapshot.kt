/*
 * Holds one memory reading in bytes; each figure is nullable, so any may be absent.
 */
package com.jalvevan.android.ui

internal data class MemorySnapshot(
    val heapUsedBytes: Long?,
    val heapAllocatedBytes: Long?,
    val heapLimitBytes: Long?,
    val systemPssBytes: Long?,
)
