/*
 * Receives the Profile that has been selected, through one callback.
 */
package com.meldaro.diaries.callbacks

import com.meldaro.diaries.entities.Profile

interface ProfileListener {
    fun onProfileSelected(profile: Profile)
}
