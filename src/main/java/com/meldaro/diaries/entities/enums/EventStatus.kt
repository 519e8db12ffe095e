package com.meldaro.diaries.entities.enums

/**
 * Stored by constant name. WithoutDate is a task (no schedule); Deleted keeps a removed
 * occurrence of a reminder so it is not generated again.
 */
enum class EventStatus {
    Scheduled,
    Deferred,
    Missed,
    WithoutDate,
    Completed,
    Deleted
}
