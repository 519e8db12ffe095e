package com.meldaro.diaries.entities.enums

/**
 * How a custom repeat ends: never, at ReminderRepeat.endDate, or after endAfterCount events.
 * Stored by constant name.
 */
enum class RepeatEnd {
    Never,
    Date,
    AfterEventCount
}
