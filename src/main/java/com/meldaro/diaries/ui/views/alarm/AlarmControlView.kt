/*
 * Alarm control in which the user drags a central icon onto one of three targets to complete,
 * defer or dismiss. Touches anywhere on the view go to a DragTouchListener holding the icon and
 * the targets. Each target's DragActionCallback highlights it on hover, and on drop it runs a
 * Runnable that records the tutorial as shown and forwards to the ActionListener. The icon's tag
 * is shared state: it is set true on hover and cleared when hover is cancelled. A handler message
 * restarts the icon's pill animation every two seconds until cancelPendingAnimations removes it.
 */
package com.meldaro.diaries.ui.views.alarm

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.drag.DragCallbacks
import com.meldaro.diaries.callbacks.drag.DragListener
import com.meldaro.diaries.scroll.DragTouchListener
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.ViewHelper

class AlarmControlView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RelativeLayout(context, attrs, defStyle) {

    // Handles the pulse message before normal dispatch. startPillAnimation posts the next message,
    // so the pulse repeats every WAIT_BEFORE_ICON_PULSE_MILLIS until the message is removed.
    private val handler = object : Handler() {
        override fun dispatchMessage(message: Message) {
            if (message.what == MESSAGE_PULSE_ICON) {
                startPillAnimation()
            }
            super.dispatchMessage(message)
        }
    }

    // Null until setActionListener is called; until then, drops only update the tutorial flag.
    private var actionListener: ActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.view_alarm, this)
        // Read once here. The drop Runnables capture this value, so while this view lives, each
        // drop writes the flag again if it was unset at inflation.
        val tutorialShown = AppPreferences.instance.isAlarmTutorialShown(context)
        if (!tutorialShown) {
            findViewById<TextView>(R.id.alarm_drag_tutorial).visibility = View.VISIBLE
            findViewById<TextView>(R.id.alarm_drag_tutorial).startAnimation(AnimationUtils.loadAnimation(
                    getContext(), R.anim.pulse_fade))
        }
        val dropCompleted = findViewById<DropTargetImageView>(R.id.alarm_action_complete)
        val draggableIcon = findViewById<DragImageView>(R.id.alarm_action_icon)

        // The Runnable runs through the target's drop(), which calls onDropped.
        dropCompleted.setDragListener(DragActionCallback(draggableIcon, dropCompleted,
                resources.getColor(R.color.alarm_action_take),
                Runnable {
                    if (!tutorialShown) {
                        AppPreferences.instance.setAlarmTutorialShown(context)
                    }

                    if (actionListener != null) {
                        actionListener!!.onComplete()
                    }
                }))

        val dropDeferred = findViewById<DropTargetImageView>(R.id.alarm_action_defer)
        dropDeferred.setDragListener(DragActionCallback(draggableIcon, dropDeferred,
                resources.getColor(R.color.alarm_action_defer),
                Runnable {
                    if (!tutorialShown) {
                        AppPreferences.instance.setAlarmTutorialShown(context)
                    }

                    if (actionListener != null) {
                        actionListener!!.onDefer()
                    }
                }))

        val dropDismissed = findViewById<DropTargetImageView>(R.id.alarm_action_dismiss)
        dropDismissed.setDragListener(DragActionCallback(draggableIcon, dropDismissed,
                resources.getColor(R.color.alarm_action_dismiss),
                Runnable {
                    if (!tutorialShown) {
                        AppPreferences.instance.setAlarmTutorialShown(context)
                    }
                    if (actionListener != null) {
                        actionListener!!.onDismiss()
                    }
                }))

        ViewHelper.instance.tintDrawable(draggableIcon.drawable, Color.WHITE)

        // A drop vibrates and hides the circle and the pulse. A cancelled drag restores them,
        // unless the tag shows that a target is still marked as hovered.
        draggableIcon.dragListener = object : DragCallbacks {
            override fun onDragDropped() {
                AppHelper.instance.vibrateBriefly(context)
                hideCircle()
                cancelPendingAnimations()
            }

            override fun onDragCancelled() {
                // Comparing true with the tag treats null, or any tag that is not a Boolean, as
                // not hovered.
                if (true == findViewById<DragImageView>(R.id.alarm_action_icon).tag) {
                    return
                }

                showCircle()
                startPillAnimation()
            }
        }

        // The listener is set on this layout, not on the icon, so touches anywhere in the view
        // reach it. The offset comes from alarm_circle_offset.
        val dragTouchListener = DragTouchListener(draggableIcon, resources.getDimensionPixelSize(R.dimen.alarm_circle_offset))
        dragTouchListener.addTarget(dropCompleted)
        dragTouchListener.addTarget(dropDeferred)
        dragTouchListener.addTarget(dropDismissed)
        setOnTouchListener(dragTouchListener)

        // Starting state: the circle is visible, the pill animation is running and the first pulse
        // is queued.
        showCircle()
        startPillAnimation()

    }

    private fun showCircle() {
        findViewById<View>(R.id.alarm_circle).visibility = View.VISIBLE
        findViewById<View>(R.id.alarm_circle).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alarm_icon))
    }

    private fun startPillAnimation() {
        findViewById<DragImageView>(R.id.alarm_action_icon).clearAnimation()
        findViewById<DragImageView>(R.id.alarm_action_icon).startAnimation(
                AnimationUtils.loadAnimation(getContext(), R.anim.alarm_pill))
        // Every call queues another message. Calling it while one is pending leaves both queued,
        // and cancelPendingAnimations removes all of them.
        handler.sendEmptyMessageDelayed(MESSAGE_PULSE_ICON, WAIT_BEFORE_ICON_PULSE_MILLIS)
    }

    // Public so owners can hide the circle; the icon's drop callback also calls it.
    fun hideCircle() {
        findViewById<View>(R.id.alarm_circle).visibility = View.GONE
        findViewById<View>(R.id.alarm_circle).clearAnimation()
    }

    fun cancelPendingAnimations() {
        findViewById<DragImageView>(R.id.alarm_action_icon).clearAnimation()
        handler.removeMessages(MESSAGE_PULSE_ICON)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keep the view square: the smaller side wins, and an unspecified height follows the width
        val desiredMeasure = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(widthMeasureSpec) <= MeasureSpec.getSize(heightMeasureSpec)) widthMeasureSpec else heightMeasureSpec
        // Example: an exact width of 1080 and height of 1920 gives 1080 by 1080. An UNSPECIFIED
        // height always takes the width spec.
        super.onMeasure(desiredMeasure, desiredMeasure)
    }

    fun setActionListener(actionListener: ActionListener?) {
        this.actionListener = actionListener
    }

    // Only the complete target's image changes; its drag callback and action stay the same.
    fun setMultipleIcons(isMultipleEvents: Boolean) {
        findViewById<DropTargetImageView>(R.id.alarm_action_complete).setImageResource(if (isMultipleEvents)
            R.drawable.button_complete_details
        else
            R.drawable.alarm_action_take)
    }

    interface ActionListener {
        fun onComplete()
        fun onDefer()
        fun onDismiss()
    }

    // One instance per target, and all of them share the same drag icon, whose tag they set or
    // clear.
    private class DragActionCallback internal constructor(private val dragView: View,
                                                          private val targetView: ImageView,
                                                          private val tintColor: Int,
                                                          private val action: Runnable)
        : DragListener {

        /**
         * Unhighlights the target and clears the tag that onDragCancelled checks.
         */
        override fun onHoverCancelled() {
            dragView.tag = null
            targetView.background = null
        }

        /**
         * Leaves the tag and the highlight as onHovered set them.
         */
        override fun onDropped() {
            action.run()
        }

        /**
         * Marks the icon tag true, puts the action background on the target tinted with its
         * colour, and gives a brief vibration.
         */
        override fun onHovered() {
            dragView.tag = true
            targetView.setBackgroundResource(R.drawable.background_alarm_action)
            ViewHelper.instance.tintDrawable(targetView.background, tintColor)
            AppHelper.instance.vibrateBriefly(targetView.context)
        }
    }

    companion object {
        /**
         * Identifies the pulse message, so removeMessages clears only that message.
         */
        private const val MESSAGE_PULSE_ICON = 144
        private const val WAIT_BEFORE_ICON_PULSE_MILLIS = 2000L
    }
}
