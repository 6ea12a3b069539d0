package com.jalvevan.android.ui

import android.os.Debug

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Memory figures and a switch that keeps allocating, for checking the app under memory pressure.
 * Shown only in logging builds.
 */
@Composable
internal fun LoggingSection() {
    val scope = rememberCoroutineScope()
    val retainedArraysLock = remember { Any() }
    val retainedArrays = remember { mutableListOf<IntArray>() }
    val allocationGeneration: MutableState<Int> = remember { mutableStateOf(0) }
    val allocationJob = remember { mutableStateOf<Job?>(null) }
    val retainedArrayCount: MutableState<Int> = remember { mutableStateOf(0) }
    val refreshTick = remember { mutableStateOf(0) }
    // Read again whenever the retained count changes or the user asks, not on a timer.
    val snapshot = remember(retainedArrayCount.value, refreshTick.value) { readMemorySnapshot() }
    DisposableEffect(Unit) {
        LoggingSectionDisposable(retainedArraysLock, this, allocationGeneration, allocationJob, retainedArrays)
    }
    val allocating = allocationJob.value?.isActive == true
    Column {
        SettingsSectionTitle("Журнал и память")
        Text("Куча занято: ${megabytes(snapshot.heapUsedBytes)}", fontSize = 13.sp)
        Text("Куча выделено: ${megabytes(snapshot.heapAllocatedBytes)}", fontSize = 13.sp)
        Text("Куча предел: ${megabytes(snapshot.heapLimitBytes)}", fontSize = 13.sp)
        Text("PSS процесса: ${megabytes(snapshot.systemPssBytes)}", fontSize = 13.sp)
        Text("Удержано массивов: ${retainedArrayCount.value}", fontSize = 13.sp)
        TextButton(onClick = { refreshTick.value += 1 }) { Text("Обновить показатели") }
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = allocating, role = Role.Switch) { enabled ->
                    // A new generation makes any array still being allocated by the old run
                    // skip retention.
                    allocationGeneration.value += 1
                    allocationJob.value?.cancel()
                    allocationJob.value = null
                    if (enabled) {
                        val generation = allocationGeneration.value
                        allocationJob.value = scope.launch {
                            retainArrays(
                                retainedArraysLock,
                                generation,
                                retainedArrays,
                                allocationGeneration,
                                retainedArrayCount,
                            )
                        }
                    } else {
                        synchronized(retainedArraysLock) {
                            retainedArrays.clear()
                            retainedArrayCount.value = 0
                        }
                    }
                }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Выделять память каждую секунду", Modifier.weight(1f))
            Switch(checked = allocating, onCheckedChange = null)
        }
    }
}

private fun readMemorySnapshot(): MemorySnapshot {
    val runtime = Runtime.getRuntime()
    return MemorySnapshot(
        heapUsedBytes = runCatching { runtime.totalMemory() - runtime.freeMemory() }.getOrNull(),
        heapAllocatedBytes = runCatching { runtime.totalMemory() }.getOrNull(),
        // maxMemory reports Long.MAX_VALUE when the heap has no limit.
        heapLimitBytes = runCatching { runtime.maxMemory() }.getOrNull()?.takeIf { it != Long.MAX_VALUE },
        // Debug.getPss is in kilobytes.
        systemPssBytes = runCatching { Debug.getPss() * 1024 }.getOrNull(),
    )
}

private fun megabytes(bytes: Long?): String =
    bytes?.let { "%.1f МБ".format(it / (1024.0 * 1024.0)) } ?: "—"
