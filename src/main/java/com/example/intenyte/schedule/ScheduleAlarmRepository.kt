/*
 * Holds the schedule and alarm lists as Gson JSON in a private SharedPreferences file and mirrors
 * each list in a read-only StateFlow. Both lists are loaded once, when the repository is built.
 * Every change builds a new list, writes it with apply(), then assigns it to the flow. The board
 * methods add a board id to items that lack one, or drop all items of a board.
 */
package com.example.intenyte.schedule

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScheduleAlarmRepository(private val context: Context) {

    /**
     * Declared before the two flows because their initializers call the load methods, which read
     * prefs, and Kotlin runs property initializers in order.
     */
    private val prefs = context.getSharedPreferences("schedule_alarm", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val _schedules = MutableStateFlow(loadSchedules())
    private val _alarms = MutableStateFlow(loadAlarms())

    val schedules: StateFlow<List<ScheduleItem>> = _schedules.asStateFlow()
    val alarms: StateFlow<List<AlarmItem>> = _alarms.asStateFlow()

    fun addSchedule(item: ScheduleItem) {
        // Works on a copy so the flow gets a new list instance; changing the current list in place
        // and assigning it back would not emit.
        val list = _schedules.value.toMutableList()
        list.add(item)
        // Storage is written before the flow is updated, and apply() finishes the disk write in
        // the background.
        saveSchedules(list)
        _schedules.value = list
    }

    fun updateSchedule(item: ScheduleItem) {
        val list = _schedules.value.toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        // Acts as an upsert: the first item with the same id is replaced, otherwise the item is
        // appended.
        if (idx >= 0) list[idx] = item else list.add(item)
        saveSchedules(list)
        _schedules.value = list
    }

    fun removeSchedule(id: String) {
        // Drops every item with this id; an unknown id leaves the list equal but still rewrites
        // it.
        val list = _schedules.value.filter { it.id != id }
        saveSchedules(list)
        _schedules.value = list
    }

    fun addAlarm(item: AlarmItem) {
        val list = _alarms.value.toMutableList()
        list.add(item)
        saveAlarms(list)
        _alarms.value = list
    }

    fun removeAlarm(id: String) {
        val list = _alarms.value.filter { it.id != id }
        saveAlarms(list)
        _alarms.value = list
    }

    fun replaceSchedules(list: List<ScheduleItem>) {
        saveSchedules(list)
        _schedules.value = list
    }

    // Assigns items that have no board yet to the given default board.
    fun migrateLegacyItems(defaultBoardId: String?) {
        // A null or blank default id makes this a no-op.
        if (defaultBoardId.isNullOrBlank()) return
        var migrated = false
        val updatedSchedules = _schedules.value.map {
            if (it.boardId != null) it
            else {
                migrated = true
                it.copy(boardId = defaultBoardId)
            }
        }
        val updatedAlarms = _alarms.value.map {
            if (it.boardId != null) it
            else {
                migrated = true
                it.copy(boardId = defaultBoardId)
            }
        }
        // Skips all writes when no item in either list had a null board id; otherwise both lists
        // are saved, even if only one changed.
        if (!migrated) return
        saveSchedules(updatedSchedules)
        _schedules.value = updatedSchedules
        saveAlarms(updatedAlarms)
        _alarms.value = updatedAlarms
    }

    fun removeForBoard(boardId: String) {
        val prevSchedules = _schedules.value
        val nextSchedules = prevSchedules.filter { it.boardId != boardId }
        // A size drop shows that something was removed, so storage and the flow are only touched
        // when a list really changed.
        if (nextSchedules.size != prevSchedules.size) {
            saveSchedules(nextSchedules)
            _schedules.value = nextSchedules
        }
        val prevAlarms = _alarms.value
        val nextAlarms = prevAlarms.filter { it.boardId != boardId }
        if (nextAlarms.size != prevAlarms.size) {
            saveAlarms(nextAlarms)
            _alarms.value = nextAlarms
        }
    }

    private fun loadSchedules(): List<ScheduleItem> {
        // Any parse failure, and a null result from Gson, gives an empty list, so bad stored data
        // starts the repository empty.
        return runCatching {
            val json = prefs.getString(KEY_SCHEDULES, "[]") ?: "[]"
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ScheduleItem objects.
            gson.fromJson<List<ScheduleItem>>(json, object : TypeToken<List<ScheduleItem>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun saveSchedules(list: List<ScheduleItem>) {
        prefs.edit().putString(KEY_SCHEDULES, gson.toJson(list)).apply()
    }

    private fun loadAlarms(): List<AlarmItem> {
        return runCatching {
            val json = prefs.getString(KEY_ALARMS, "[]") ?: "[]"
            gson.fromJson<List<AlarmItem>>(json, object : TypeToken<List<AlarmItem>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun saveAlarms(list: List<AlarmItem>) {
        prefs.edit().putString(KEY_ALARMS, gson.toJson(list)).apply()
    }

    companion object {
        const val KEY_ALARMS = "alarms"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_FLICKER_COUNT = "flicker_count"
        const val KEY_ID = "id"
        const val KEY_SCHEDULES = "schedules"
    }
}
