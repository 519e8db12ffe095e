/*
 * Defines a Profile subclass used as a tutorial card, which copies id, name, type and avatar from
 * an optional source profile and holds an in-memory photo bitmap.
 */
package com.meldaro.diaries.ui.activities.tutorial.ui

import android.graphics.Bitmap
import com.meldaro.diaries.entities.Profile

class TutorialProfileItem(var profile: Profile? = null) : Profile() {
    var photo: Bitmap? = null

    init {
        profile?.let {
            id = it.id
            name = it.name
            type = it.type
            avatar = it.avatar
        }
    }
}
