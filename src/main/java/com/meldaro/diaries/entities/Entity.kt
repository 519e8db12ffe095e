/*
 * Base for persisted entities. ORMLite generates the id on insert, and -1 marks an object not yet
 * stored, which isNew reports.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.callbacks.HasItemId

import java.io.Serializable

abstract class Entity(
    @field:DatabaseField(generatedId = true)
    var id: Long = -1
) : Serializable, HasItemId {
    override val itemId: Long
        get() = id

    val isNew: Boolean
        get() = id == -1L

    companion object {
        fun isTheSameId(a: Entity?, b: Entity?): Boolean {
            // Two nulls count as the same, while a null never matches a non-null entity.
            return a?.id == b?.id
        }
    }

}
