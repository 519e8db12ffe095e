package com.meldaro.diaries.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Spinner
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

object ViewHelper {
    val instance: ViewHelper get() = this

    fun hideKeyboard(view: View?) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // A blurred snackbar is drawn see-through
    fun showSnackbar(view: View, message: String, blur: Boolean) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).apply {
            if (blur) this.view.alpha = 0.85f
        }.show()
    }

    // Avatar file names such as "ava_cat.png" name the drawable without the extension; 0 if none
    fun getDrawableId(context: Context, name: String): Int =
        context.resources.getIdentifier(name.substringBeforeLast('.'), "drawable", context.packageName)

    // Sets the text without the hint of a TextInputLayout animating up
    fun setTextKeepHint(view: EditText, text: String?) {
        val layout = view.parent?.parent as? TextInputLayout
        val animate = layout?.isHintAnimationEnabled ?: false
        layout?.isHintAnimationEnabled = false
        view.setText(text)
        layout?.isHintAnimationEnabled = animate
    }

    // Mutated first, so other views sharing the drawable keep their colour
    fun tintDrawable(drawable: Drawable?, color: Int) {
        if (drawable != null) DrawableCompat.setTint(drawable.mutate(), color)
    }

    fun isDarkColor(color: Int): Boolean = ColorUtils.calculateLuminance(color) < 0.5

    // Selects the first adapter item equal to item; nothing changes when none is
    fun selectSpinnerItem(spinner: Spinner, item: Any?) {
        val adapter = spinner.adapter ?: return
        for (i in 0 until adapter.count) {
            if (adapter.getItem(i) == item) {
                spinner.setSelection(i)
                return
            }
        }
    }

    fun selectSpinnerItemById(spinner: Spinner, id: Long) {
        val adapter = spinner.adapter ?: return
        for (i in 0 until adapter.count) {
            if (adapter.getItemId(i) == id) {
                spinner.setSelection(i)
                return
            }
        }
    }

    // Shows the view, growing it from no height to its full height at the parent's width
    fun expandView(view: View) {
        val width = (view.parent as View).width
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layoutParams.height = 0
        view.visibility = View.VISIBLE
        animateHeight(view, 0, view.measuredHeight) {}
    }

    // Shrinks the view to no height, hides it, then runs onEnd
    fun collapseView(view: View, onEnd: () -> Unit) {
        animateHeight(view, view.height, 0) {
            view.visibility = View.GONE
            onEnd()
        }
    }

    // The height returns to wrap_content at the end
    private fun animateHeight(view: View, from: Int, to: Int, onEnd: () -> Unit) {
        ValueAnimator.ofInt(from, to).apply {
            duration = view.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            addUpdateListener {
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    view.requestLayout()
                    onEnd()
                }
            })
            start()
        }
    }

    fun dismissDialog(dialog: Dialog) {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun isRtl(view: View): Boolean = view.layoutDirection == View.LAYOUT_DIRECTION_RTL

    fun createBadge(view: View): Badge = QBadgeView(view.context).bindTarget(view)

    /**
     * A task (no reminder) is removed. A reminder's event is kept as Deleted, so the repeat is not
     * generated again at that time, and updateEvent(context, event) reschedules.
     */
    fun deleteEvent(context: Context, event: Event) {
        if (event.reminder == null) {
            HelperFactory.getHelper().delete(event, Event::class)
        } else {
            event.status = EventStatus.Deleted
            HelperFactory.getHelper().updateEvent(context, event)
        }
    }

    fun deleteEvent(context: Context, event: Event, onDone: (() -> Unit)? = null) {
        deleteEvent(context, event)
        onDone?.invoke()
    }
}
