package com.meldaro.diaries.adapters.holders

import android.view.View
import com.meldaro.diaries.callbacks.entry.NoteListener
import com.meldaro.diaries.holders.EntityViewHolder

/**
 * The note row of the dashboard widget (item_note_common), bound like the list's note rows.
 */
class NoteCommonViewHolder(view: View, listener: NoteListener) : EntityViewHolder(view, listener)
