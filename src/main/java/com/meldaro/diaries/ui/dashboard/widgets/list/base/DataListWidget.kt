/*
 * Keeps a list widget's options (item count, period, category and color) and moves them between
 * fields and the widget's JSON content. parseContentToDB builds the JSON from the inherited
 * default parameters, the list options and any subclass extras, and loadFromContent reads the same
 * keys back. Subclasses decide whether a period is stored and supply the title, and they may
 * supply a loader. categories expands the chosen category through the database helper.
 */
package com.meldaro.diaries.ui.dashboard.widgets.list.base

import android.content.Context
import android.os.AsyncTask
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.callback.ListChangeListener
import com.meldaro.diaries.ui.dashboard.widgets.list.ColorWidget
import com.meldaro.diaries.ui.dashboard.widgets.options.ItemCountOption
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetPeriod
import com.meldaro.diaries.util.UiHelper
import org.json.JSONObject

/**
 * Widget that shows a list of items.
 * Options: size, period, color and category.
 */
abstract class DataListWidget<T>(
    content: String?,
    type: WidgetType
) : ColorWidget(content, type) {

    private var size: Long = ItemCountOption.getDefaultCount()
    var widgetDataListPeriod: WidgetPeriod? = null
        private set
    /**
     * -1 means no category is chosen; categories then returns an empty list without touching the
     * database.
     */
    var category: Long = -1L

    private val listOptions: JSONObject
        get() {
            val parameters = defaultWidgetParameters
            parameters.put(DATA_CATEGORY_KEY, category)

            // Written only when the subclass allows a period; loadFromContent checks the same
            // flag, so the flag must not change between saving and loading.
            if (isPeriodAllowed) {
                parameters.put(DATA_PERIOD_KEY, widgetDataListPeriod.toString())
            }
            parameters.put(DATA_SIZE_KEY, size)
            return parameters
        }

    fun setDataListPeriod(widgetDataListPeriod: WidgetPeriod?) {
        this.widgetDataListPeriod = widgetDataListPeriod
    }

    fun setCount(option: ItemCountOption) {
        this.size = option.count
    }

    val count: Long
        get() = size

    open fun addCustomParameters(data: JSONObject) {}

    override fun parseContentToDB() {
        val data = listOptions

        // Subclass extras go into the same object after the list options, so a subclass key equal
        // to one of these keys replaces its value.
        addCustomParameters(data)

        content = data.toString()
    }

    open fun initializeCustomParameters(data: JSONObject) {}

    override fun loadFromContent(): Boolean {
        // Null or empty content means nothing is saved; it returns false and leaves every field at
        // its current value.
        if (content.isNullOrEmpty()) {
            return false
        }
        val data = JSONObject(content!!)
        setDefaultData(data)
        initializeCustomParameters(data)
        category = data.getLong(DATA_CATEGORY_KEY)
        if (isPeriodAllowed) {
            // The stored text must equal a WidgetPeriod constant name, or valueOf throws
            // IllegalArgumentException.
            widgetDataListPeriod = WidgetPeriod.valueOf(data.getString(DATA_PERIOD_KEY))
        }
        size = data.getLong(DATA_SIZE_KEY)
        return true
    }

    abstract val isPeriodAllowed: Boolean

    abstract fun getWidgetTitle(context: Context, shortFormat: Boolean = false): String

    /**
     * Null by default, so a widget that does not override this gives no task to run.
     */
    open fun getDataLoader(context: Context, listener: ListChangeListener<T>): AsyncTask<Void, List<T>, List<T>>? {
        return null
    }

    val categories: MutableList<Long>
        get() {
            // Reads all categories on each access; the chosen id always comes first, and
            // UiHelper.collectChildCategoryIds gets the full list, this result list and that root
            // id.
            if (category == -1L) {
                return ArrayList()
            }
            val helper = HelperFactory.getHelper()
            val allCategories = helper.categories.toMutableList()
            val rootSubCategories = ArrayList<Long>()
            rootSubCategories.add(category)
            UiHelper.collectChildCategoryIds(allCategories, rootSubCategories, category)
            return rootSubCategories
        }

    companion object {
        private const val DATA_CATEGORY_KEY = "category"
        private const val DATA_SIZE_KEY = "size"
        private const val DATA_PERIOD_KEY = "period"
    }
}
