package com.meldaro.diaries.entities

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * The photos are the files <dataDir>/notes/<id>/photo1.jpg … photo4.jpg; photoFirst … photoFourth
 * hold the file name of each one that is set, and null for an empty slot.
 */
@DatabaseTable(tableName = "notes")
class Note(
        @DatabaseField
        var title: String? = null,
        @DatabaseField
        var text: String? = null,
        @DatabaseField(columnName = "category_id", foreign = true, foreignAutoRefresh = true)
        var category: Category? = null,
        @DatabaseField(columnName = "profile_id", foreign = true, foreignAutoRefresh = true)
        var profile: Profile? = null,
        @DatabaseField(columnName = "photo_first")
        var photoFirst: String? = null,
        @DatabaseField(columnName = "photo_second")
        var photoSecond: String? = null,
        @DatabaseField(columnName = "photo_third")
        var photoThird: String? = null,
        @DatabaseField(columnName = "photo_fourth")
        var photoFourth: String? = null
) : Entity()
