/*
 * Profile kinds with their image and title resources and an optional property. Other is the only
 * kind.
 */
package com.meldaro.diaries.entities

import android.content.Context

import com.meldaro.diaries.bills.R

enum class ProfileType(
        val imageRes: Int,
        val titleRes: Int,
        val userProperty: String?
) {

    Other(R.drawable.default_ava, R.string.empty_string, null);

    /**
     * Every kind returns the same avatar list from a string-array resource.
     */
    fun getAvas(context: Context): List<String> {
        return context.resources.getStringArray(R.array.profile_avatars).toList()
    }
}
