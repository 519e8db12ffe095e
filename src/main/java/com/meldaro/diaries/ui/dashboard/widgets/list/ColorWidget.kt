/*
 * Adds a background color string to a widget's stored parameters: the defaultWidgetParameters
 * getter writes it under one JSON key and setDefaultData reads it back from the same key, so the
 * two must stay in step.
 */
package com.meldaro.diaries.ui.dashboard.widgets.list

import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType
import com.meldaro.diaries.util.FlavorChecker
import org.json.JSONObject

/**
 * Widget that has a custom background color.
 */
open class ColorWidget(content: String?, type: WidgetType) : Widget(content, type) {


    /**
     * Starts gray for the habits or octoalarm flavor and white otherwise; the view holder later
     * parses it with Color.parseColor, so it must be a valid color string.
     */
    var widgetColor: String = if (FlavorChecker.isHabitsOrOctoalarmFlavor())
        "#6D6D6D"
    else
        "#FFFFFF"

    override val defaultWidgetParameters: JSONObject
        get() {
            val parameters = super.defaultWidgetParameters
            parameters.put(DATA_WIDGET_COLOR_KEY, widgetColor)
            return parameters
        }

    override fun setDefaultData(data: JSONObject) {
        super.setDefaultData(data)
        // getString throws JSONException when the key is absent, so content saved without a color
        // cannot load.
        widgetColor = data.getString(DATA_WIDGET_COLOR_KEY)
    }

    companion object {
        private const val DATA_WIDGET_COLOR_KEY = "widget_color"
    }
}
