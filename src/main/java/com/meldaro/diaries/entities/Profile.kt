/*
 * A persisted profile holding a display name, an avatar string, raw image bytes, an ordering
 * position and a type. The type is stored by enum name and defaults to Other in the table.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField

open class Profile(
        @DatabaseField
        var name: String? = null,
        @DatabaseField
        var avatar: String? = null,
        @DatabaseField(columnName = "profile_type", dataType = DataType.ENUM_STRING, defaultValue = "Other")
        var type: ProfileType? = null,
        @DatabaseField(columnName = "position")
        var position: Int = 0,
        @DatabaseField(columnName = "image_blob", dataType = DataType.BYTE_ARRAY)
        var imageBlob: ByteArray? = null
) : Entity()
