/*
 * Category is a database-mapped entity that can nest under a parent category through the parent_id
 * foreign key, which is loaded with it. Its display text indents the name by two tabs per saved
 * ancestor. Equality and hashing use name, parent, comment and position, not the id.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DatabaseField

data class Category(
        @DatabaseField
        var name: String? = null,
        @DatabaseField(columnName = "parent_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var parent: Category? = null,
        @DatabaseField
        var comment: String? = null,
        @DatabaseField
        var position: Int = -1
) : Entity() {

    val nameWithPaddings: String
        get() {
            var name = this.name ?: ""
            var category: Category? = parent
            // The walk stops at the first unsaved ancestor. For example, a category whose saved
            // parent itself has a saved parent gets four tabs.
            while (category != null && !category.isNew) {
                name = "\t\t$name"
                category = category.parent
            }
            return name
        }

    override fun equals(other: Any?): Boolean {
        // Parents are compared with equals, so the check runs recursively up the whole parent
        // chain.
        return this === other || other is Category
                && name == other.name
                && parent == other.parent
                && comment == other.comment
                && position == other.position
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (parent?.hashCode() ?: 0)
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + position
        return result
    }

    override fun toString(): String {
        return nameWithPaddings
    }
}
