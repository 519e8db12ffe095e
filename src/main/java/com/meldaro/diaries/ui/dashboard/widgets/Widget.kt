/*
 * Defines the ORMLite-stored base for dashboard widgets, holding content, type and position.
 * Subclasses override the hooks, while defaultWidgetParameters writes the version and position to
 * JSON and setDefaultData reads them back, calling migrate on a version mismatch.
 */
package com.meldaro.diaries.ui.dashboard.widgets

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Entity
import org.json.JSONObject

@DatabaseTable
open class Widget(
        @DatabaseField
        var content: String? = null,
        @DatabaseField(columnName = "widget_type")
        var widgetType: WidgetType? = null,
        @DatabaseField
        var position: Int = HelperFactory.getHelper().sizeOf(Widget::class).toInt() + 1
) : Entity() {

    open fun loadFromContent(): Boolean {
        return false
    }

    open fun migrate() {}

    open fun getWidgetVersion() = DEFAULT_WIDGET_VERSION

    open fun parseContentToDB() {}

    open val defaultWidgetParameters: JSONObject
        get() = JSONObject().apply {
            put(DATA_VERSION_KEY,getWidgetVersion())
            put(DATA_POSITION_KEY, position)
        }

    open fun setDefaultData(data: JSONObject){
        // getInt throws JSONException if either key is absent.
        if (getWidgetVersion() != data.getInt(DATA_VERSION_KEY))
            migrate()
        position = data.getInt(DATA_POSITION_KEY)

    }

    companion object {
        private const val DEFAULT_WIDGET_VERSION = 1
        private const val DATA_VERSION_KEY = "widget_version"
        private const val DATA_POSITION_KEY = "widget_position"
    }
}
