/*
 * Receives actions on an Event: deletion requests, clicks with the clicked View, status changes
 * carrying old and new values, new dates and completion toggles.
 */
package com.meldaro.diaries.callbacks.entry

import android.view.View
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import java.util.Date

interface EventListener {

    fun onEventDeleteRequested(event: Event)

    fun onEventViewClicked(event: Event, view: View)

    fun onEventStatusChanged(event: Event, oldStatus: EventStatus, newStatus: EventStatus)

    fun onEventDateChanged(event: Event, newDate: Date)

    fun onEventCompletionToggled(event: Event)
}
