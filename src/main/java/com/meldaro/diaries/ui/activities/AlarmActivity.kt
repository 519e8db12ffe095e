/*
 * Runs the full-screen alarm for one or more due events, whose ids arrive as a comma-separated
 * string in the launching intent. The events are loaded from the database into a shared list,
 * shown as a time and title header with a profile carousel, and announced with a looping alarm
 * sound and vibration. A swipe control offers defer, complete or dismiss; each path silences the
 * alarm, stops the three-minute auto-close timer and reveals a result panel. The dismissed,
 * deferred and non-upcoming completed panels close the activity once their animation ends. A taken
 * panel stays open and lists the upcoming events from active reminders.
 */
package com.meldaro.diaries.ui.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.azoft.carousellayoutmanager.CarouselLayoutManager
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener
import com.azoft.carousellayoutmanager.CenterScrollListener
import com.meldaro.diaries.services.ads.AdManager
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.adapters.ProfileReorderAdapter
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.callbacks.selection.AnimationListenerAdapter
import com.meldaro.diaries.components.layoutmanagers.FixedSpeedCarouselLayoutManager
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.logic.startup.StartupReceiver
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.views.alarm.AlarmControlView
import com.meldaro.diaries.ui.views.alarm.DropTargetImageView
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.Logger

import java.io.IOException
import java.util.Comparator

class AlarmActivity : BaseActivity() {
    /**
     * Holds a player only while a sound is loaded or playing; startSound sets it and releaseSound
     * or onDestroy let it go.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Counts stops: the first onStop only sets it, and a later onStop silences the alarm.
     */
    private var wasStopped = false

    /**
     * Events for this alarm, appended by loadEventsFromIntent and read by the defer, complete and
     * result code.
     */
    private val events = ArrayList<Event>()
    /**
     * Each profile seen on the loaded events, once per id, in first-seen order, for the carousel.
     */
    private val profilesById: MutableMap<Long, Profile> = LinkedHashMap()
    /**
     * Delayed messages drive the auto-close: the three-minute message finishes the activity, and
     * each result path removes it so an open panel is not closed under the user.
     */
    private val handler = object : Handler() {
        override fun dispatchMessage(msg: Message) {
            when (msg.what) {
                DISMISS_SCREEN_AFTER_3_MINS_ID -> finish()
                RELEASE_SOUND_ON_STOP_ID -> wasStopped = true
            }
            super.dispatchMessage(msg)
        }
    }
    override fun getLayoutId(): Int = R.layout.activity_alarm

    private fun onResultShown(rootView: View) {
    }

    /**
     * Wires the swipe control, loads the events, then arms the three-minute auto-close and starts
     * sound and vibration. A stored sound of null means the default ringtone, and an empty string
     * means silence.
     */
    override fun setupViews() {
        supportActionBar?.hide()
        AdManager.onCreate(this)
        AdManager.cacheNative(this)
        val alarm = findViewById<AlarmControlView>(R.id.alarm_control_view)
        alarm.setActionListener(object : AlarmControlView.ActionListener {
            // Pushes every event later by the configured number of minutes, saves it and removes
            // its notification. The notification id is the event id converted to Int, and the same
            // conversion is used in cancelNotifications.
            override fun onDefer() {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val deferLength = AppPreferences.getDeferLength(this@AlarmActivity)
                events.forEach {
                    it.deferByMinutes(deferLength)
                    HelperFactory.getHelper().updateEvent(this@AlarmActivity, it)
                    manager.cancel(it.id.toInt())
                }
                AppHelper.cancelGroupNotifications(manager)
                val text = getString(R.string.alarm_result_deferred) + "\n" +
                        DateHelper.formatMinutes(deferLength, this@AlarmActivity)
                val view = findViewById<AlarmControlView>(R.id.alarm_control_view).findViewById<DropTargetImageView>(R.id.alarm_action_defer)
                showResult(view, text, R.color.alarm_action_defer, taken = false)
            }

            // With several events a details overlay lets the user choose between completing all
            // and closing. The alarm is silenced and auto-close is stopped because the overlay
            // waits for a tap. A single event is completed at once.
            override fun onComplete() {
                if (events.size > 1) {
                    val view = View.inflate(this@AlarmActivity, R.layout.layout_alarm_details, null)
                    setupContent(view)
                    val container = findViewById<View>(R.id.container) as FrameLayout
                    container.addView(view)
                    releaseSound()
                    handler.removeMessages(DISMISS_SCREEN_AFTER_3_MINS_ID)
                } else {
                    cancelNotifications()
                    val view = findViewById<AlarmControlView>(R.id.alarm_control_view).findViewById<DropTargetImageView>(R.id.alarm_action_complete)
                    showCompletedResult(view)
                }
            }

            override fun onDismiss() {
                val view = findViewById<AlarmControlView>(R.id.alarm_control_view).findViewById<DropTargetImageView>(R.id.alarm_action_dismiss)
                val text = getString(R.string.alarm_result_dismissed)
                showResult(view, text, R.color.alarm_action_dismiss, taken = false)
            }

        })

        if (loadEventsFromIntent(intent)) {
            bindEventDetails()
        } else {
            finish()
        }
        // 3 * 60 * 1000 = 180000 ms, after which the handler calls finish().
        handler.sendEmptyMessageDelayed(DISMISS_SCREEN_AFTER_3_MINS_ID, (3 * 60 * 1000).toLong())
        val sound = AppPreferences.getString(this, getString(R.string.prefs_key_sound), null)
        if ("" != sound) {
            startSound(sound)
        }
        if (AppPreferences.getBoolean(this, getString(R.string.prefs_key_vibrate), true)) {
            AppHelper.vibrateIndefinitely(this)
        }
        // In testing mode the control's circle and pending animations are removed so the screen is
        // static.
        if (AppPreferences.isTesting(this)) {
            findViewById<AlarmControlView>(R.id.alarm_control_view).hideCircle()
            findViewById<AlarmControlView>(R.id.alarm_control_view).cancelPendingAnimations()
        }
    }

    /**
     * The window flags are added before super.onCreate so the activity can wake the screen, show
     * over the lock screen and keep the screen on as it first appears.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Stops vibration and frees the player, then clears both pending handler messages so none
        // reaches a destroyed activity.
        AppHelper.cancelVibration(this)
        mediaPlayer?.release()
        AdManager.onDestroy()
        handler.removeMessages(DISMISS_SCREEN_AFTER_3_MINS_ID)
        handler.removeMessages(RELEASE_SOUND_ON_STOP_ID)
        super.onDestroy()
    }

    /**
     * Either volume key silences sound and vibration, and the key is consumed so the volume does
     * not change.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            releaseSound()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A further alarm that arrives while this screen is open adds its events to those already
     * loaded and then rebinds the header and profiles.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (loadEventsFromIntent(intent)) {
            bindEventDetails()
        }
    }

    /**
     * The first stop is ignored. Only a second stop, after the activity has returned and gone away
     * again, releases the sound.
     */
    override fun onStop() {
        super.onStop()

        if (!wasStopped) {
            wasStopped = true
        } else {
            releaseSound()
        }
    }

    /**
     * Grows a circle over revealView from the centre of startView. The radius is the container's
     * diagonal, so the circle covers it; for example a 1080 by 1920 container gives hypot of about
     * 2202 px. onEnd runs whether the 800 ms animation ends or is cancelled.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun revealCircular(revealView: View, startView: View, onEnd: Runnable) {
        val startLocation = IntArray(2)
        startView.getLocationOnScreen(startLocation)
        val finalRadius = Math.hypot(findViewById<View>(R.id.container).width.toDouble(), findViewById<View>(R.id.container).height.toDouble()).toInt()
        val duration: Long = 800
        val animator = ViewAnimationUtils.createCircularReveal(revealView,
                startLocation[0] + startView.width / 2, startLocation[1] + startView.height / 2,
                0f, finalRadius.toFloat()).setDuration(duration)
        animator.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationCancel(animation: Animator) {
                onEnd.run()
            }

            override fun onAnimationEnd(animation: Animator) {
                onEnd.run()
            }
        })
        animator.start()
    }

    /**
     * The fallback for API levels below Lollipop: a 500 ms accelerating fade-in, then onEnd 400 ms
     * later, about 900 ms in all.
     */
    private fun fadeInThen(view: View, onEnd: Runnable) {
        val startAlpha = AlphaAnimation(0f, 1f)
        startAlpha.interpolator = AccelerateInterpolator()
        startAlpha.duration = 500
        startAlpha.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                view.postDelayed({ onEnd.run() }, 400)
            }
        })
        view.startAnimation(startAlpha)
    }

    /**
     * Fills the multi-event details overlay with a history list over the shared events, with
     * completion disabled. Cancel all only shows the completed result. Take all first broadcasts
     * completion for every event and clears their notifications.
     */
    private fun setupContent(view: View) {
        val historyRecyclerView = view.findViewById<View>(R.id.alarm_recycler_view) as RecyclerView
        historyRecyclerView.adapter = object : HistoryAdapter(this@AlarmActivity, null) {
            override val isCompletionEnabled: Boolean get() = false
            override val hasMultipleProfiles: Boolean get() = true
            override fun loadEvents(): List<Event> = events
        }
        (historyRecyclerView.adapter as HistoryAdapter).reset()
        view.findViewById<View>(R.id.alarm_button_cancel_all).setOnClickListener { v -> showCompletedResult(v) }
        view.findViewById<View>(R.id.alarm_button_take_all).setOnClickListener { v ->
            cancelNotifications()
            showCompletedResult(v)
        }
    }

    /**
     * Shared by all outcomes. It silences the alarm, stops auto-close, adds a coloured panel over
     * the container and animates it in from the pressed action view. When taken is true the
     * upcoming-events layout is used and the activity stays open. Otherwise the activity finishes
     * once the animation ends.
     */
    private fun showResult(alarmActionView: View, text: String, color: Int, taken: Boolean) {
        releaseSound()
        handler.removeMessages(DISMISS_SCREEN_AFTER_3_MINS_ID)
        val bottomActionsRootView = View.inflate(this, if (taken) R.layout.layout_alarm_taken else R.layout.layout_alarm_result, null)
        bottomActionsRootView.setBackgroundColor(ContextCompat.getColor(this, color))
        if (taken) {
            bindResultView(bottomActionsRootView)
        }
        // The message is set even when bindResultView has hidden this view for several events.
        val defaultMessage = bottomActionsRootView.findViewById<View>(R.id.alarm_result_text) as TextView
        defaultMessage.text = text
        val container = findViewById<View>(R.id.container) as FrameLayout
        container.addView(bottomActionsRootView)
        if (taken) {
            onResultShown(bottomActionsRootView)
        }
        val onEnd = Runnable {
            if (!taken) {
                finish()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            revealCircular(bottomActionsRootView, alarmActionView, onEnd)
        } else {
            fadeInThen(bottomActionsRootView, onEnd)
        }
    }

    /**
     * The show-upcoming preference, true by default, decides whether completing keeps the screen
     * open with upcoming events or closes it after the reveal.
     */
    private fun showCompletedResult(view: View) {
        if (AppPreferences.getBoolean(this, getString(R.string.prefs_key_show_upcoming), true)) {
            showResult(view, getString(R.string.alarm_result_completed), R.color.alarm_action_take, true)
        } else {
            showResult(view, getString(R.string.alarm_result_completed), R.color.alarm_action_take, false)
        }
    }

    /**
     * Needs at least one event, with a non-null schedule on the first. It shows the first event's
     * time, and the event text only when there is a single event. Its cancel button is the way to
     * leave the taken panel.
     */
    private fun bindResultView(bottomActionsRootView: View) {
        val firstEvent = events[0]
        val time = bottomActionsRootView.findViewById<View>(R.id.alarm_result_time) as TextView
        time.text = DateHelper.formatTimeNoMidnight(this, firstEvent.schedule!!)
        if (events.size > 1) {
            val medication = bottomActionsRootView.findViewById<View>(R.id.alarm_result_medication) as TextView
            medication.visibility = View.GONE
            val medicationText = bottomActionsRootView.findViewById<View>(R.id.alarm_result_text) as TextView
            medicationText.visibility = View.GONE
        } else {
            val medication = bottomActionsRootView.findViewById<View>(R.id.alarm_result_medication) as TextView
            medication.text = TextUtils.join("\n", events.map { it.text })
        }
        bottomActionsRootView.findViewById<View>(R.id.alarm_button_cancel).setOnClickListener { finish() }
        // Upcoming events from all active reminders. With none the title says so and the list
        // stays unbound.
        val upcoming = mutableListOf<Event>()
        upcoming.addAll(getUpcomingEvents())
        val tvTitle = bottomActionsRootView.findViewById<View>(R.id.alarm_result_upcoming_message) as TextView
        if (upcoming.isEmpty()) {
            tvTitle.setText(R.string.alarm_result_upcoming_no)
        } else {
            tvTitle.setText(R.string.settings_notifications_hide_upcoming_title)
            val upcomingRecyclerView = bottomActionsRootView.findViewById<View>(R.id.alarm_result_upcoming) as RecyclerView
            // The upcoming adapter recolours each row's text and checkbox tint to white, hides the
            // checkbox, and makes a row tap close the alarm and open MainActivity.
            val upcomingAdapter = object : HistoryAdapter(this@AlarmActivity, null) {
                override fun loadEvents(): List<Event> = upcoming
                override val isAscending: Boolean get() = false
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)
                    val headerTitle = holder.itemView.findViewById<TextView>(R.id.item_main_header)
                    if (headerTitle != null) headerTitle.setTextColor(Color.WHITE)
                    val medicationName = holder.itemView.findViewById<TextView>(R.id.event_text)
                    if (medicationName != null) medicationName.setTextColor(Color.WHITE)
                    val eventTime = holder.itemView.findViewById<TextView>(R.id.event_time)
                    if (eventTime != null) eventTime.setTextColor(Color.WHITE)
                    val category = holder.itemView.findViewById<TextView>(R.id.event_category)
                    if (category != null) category.setTextColor(Color.WHITE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val completed = holder.itemView.findViewById<CheckBox>(R.id.event_checkbox)
                        if (completed != null) completed.buttonTintList = ColorStateList.valueOf(Color.WHITE)
                    }
                    val checkBox = holder.itemView.findViewById<CheckBox>(R.id.event_checkbox)
                    if (checkBox != null) checkBox.visibility = View.INVISIBLE
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            finish()
                            val intent = Intent(this@AlarmActivity, MainActivity::class.java)
                            startActivity(intent)
                        }
                    })
                }
            }
            upcomingRecyclerView.adapter = upcomingAdapter
            upcomingAdapter.reset()
        }
    }

    /**
     * Gathers upcomingEvents(5, 5) from every active reminder into one list, sorted by schedule
     * from the earliest. Every schedule must be non-null for the comparator.
     */
    private fun getUpcomingEvents(): List<Event> {
        val upcomingEvents = mutableListOf<Event>()
        val reminders = HelperFactory.getHelper().getActiveReminders()
        for (r: Reminder in reminders) {
            upcomingEvents.addAll(r.upcomingEvents(5, 5))
        }
        upcomingEvents.sortWith(Comparator { e1, e2 -> e1.schedule!!.compareTo(e2.schedule) })
        return upcomingEvents
    }

    /**
     * Marks each event complete by sending an explicit ACTION_COMPLETE broadcast with the event id
     * to StartupReceiver. It then removes that event's notification, and finally the group
     * notifications.
     */
    private fun cancelNotifications() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (event in events) {
            val intent = Intent("com.meldaro.diaries.bills.ACTION_COMPLETE")
            intent.setClass(this@AlarmActivity, StartupReceiver::class.java)
            intent.putExtra("com.meldaro.diaries.event_id", event.id)
            sendBroadcast(intent)
            manager.cancel(event.id.toInt())
        }
        AppHelper.cancelGroupNotifications(manager)
    }

    /**
     * A carousel of the distinct event profiles, showing at most five items and zooming the
     * centred one; tapping a profile smooth-scrolls it to the centre.
     */
    private fun setupProfiles() {
        val layoutManager: CarouselLayoutManager = FixedSpeedCarouselLayoutManager(0)
        layoutManager.setPostLayoutListener(CarouselZoomPostLayoutListener())
        layoutManager.setMaxVisibleItems(5)
        val profilesView = findViewById<RecyclerView>(R.id.alarm_profiles)
        profilesView.layoutManager = layoutManager
        val profiles = ArrayList(profilesById.values)
        val adapter = ProfileReorderAdapter(this, R.layout.item_profile_pager, profiles)
        profilesView.adapter = adapter
        adapter.setOnItemClickListener(object : Callback.Consumer<Profile> {
            override fun accept(profile: Profile) {
                findViewById<RecyclerView>(R.id.alarm_profiles).smoothScrollToPosition(adapter.indexOfItem(profile))
            }
        })
        profilesView.setHasFixedSize(true)
        profilesView.addOnScrollListener(CenterScrollListener())
    }

    /**
     * The profiles are bound before the empty check, and with no loaded events the activity
     * finishes. One event shows its time and title; several show the first event's time, the
     * multiple-events label with the count (for example ": 3" after the label for three events)
     * and the multi-event icons.
     */
    private fun bindEventDetails() {
        setupProfiles()
        if (events.isEmpty()) {
            finish()
            return
        }
        if (events.size == 1) {
            val event = events[0]
            val time = DateHelper.formatTimeNoMidnight(this, event.schedule!!)
            val medication = event.title
            (findViewById<View>(R.id.alarm_time) as TextView).text = time
            (findViewById<View>(R.id.alarm_medicine) as TextView).text = medication.trim { it <= ' ' }
            (findViewById<View>(R.id.alarm_medicine) as TextView).gravity = Gravity.CENTER
        } else {
            val time = DateHelper.formatTimeNoMidnight(this, events[0].schedule!!)
            val medication = getString(R.string.general_multiple_events) + ": " + events.size
            (findViewById<View>(R.id.alarm_time) as TextView).text = time
            (findViewById<View>(R.id.alarm_medicine) as TextView).text = medication.trim { it <= ' ' }
            (findViewById<View>(R.id.alarm_medicine) as TextView).gravity = Gravity.CENTER
            findViewById<AlarmControlView>(R.id.alarm_control_view).setMultipleIcons(true)
        }
    }

    /**
     * Leaving by Home or a similar action closes the alarm instead of leaving it in the
     * background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        finish()
    }

    /**
     * Returns true when the intent carries a non-empty id string, even if none of the ids matches
     * a stored event. Each comma-separated piece must parse as a Long; ids with no stored event
     * are skipped, and events are appended without clearing earlier ones. For example "12,15,"
     * splits to "12" and "15" because the trailing empty piece is dropped.
     */
    private fun loadEventsFromIntent(intent: Intent): Boolean {
        val extras = intent.extras
        if (extras != null) {
            // The no_animation extra freezes the control in the same way as testing mode.
            if (extras.getBoolean("no_animation")) {
                findViewById<AlarmControlView>(R.id.alarm_control_view).hideCircle()
                findViewById<AlarmControlView>(R.id.alarm_control_view).cancelPendingAnimations()
            }
            val eventIds = extras.getString("com.meldaro.diaries.events_ids_array", null)
            if (!eventIds.isNullOrEmpty()) {
                Logger.logMessage("Alarm activity: " + eventIds)
                val array = eventIds
                        .split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (id in array) {
                    val event = HelperFactory.getHelper().get(Event::class, id.toLong())
                    if (event != null) {
                        events.add(event)
                        val profile = event.profile
                        if (profile != null && !profilesById.containsKey(profile.id)) {
                            profilesById[profile.id] = profile
                        }
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * A given URI that cannot be set is dropped from preferences, the sound name is reset to the
     * default label, and nothing plays. With no URI the default alarm ringtone is used, falling
     * back to the default ringtone. An IOException there retries with RingtoneManager's default
     * alarm URI. The sound loops on the alarm stream, and any other failure frees the player.
     */
    private fun startSound(sound: String?) {
        try {
            mediaPlayer = MediaPlayer()
            if (sound != null) {
                try {
                    mediaPlayer!!.setDataSource(this, Uri.parse(sound))
                } catch (e: Exception) {
                    Logger.logException(e)
                    AppPreferences.remove(this, getString(R.string.prefs_key_sound))
                    AppPreferences.putString(this, getString(R.string.prefs_key_sound_name), getString(R.string.settings_sound_default))
                    return
                }
            } else {
                var defaultUri: Uri? = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
                if (defaultUri == null) {
                    defaultUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                }
                try {
                    mediaPlayer!!.setDataSource(this, defaultUri)
                } catch (e: IOException) {
                    Logger.logException(e)
                    mediaPlayer!!.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                }

            }
            // Playing on the alarm stream ties the volume to the alarm volume setting instead of
            // media volume.
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_ALARM)
            mediaPlayer!!.isLooping = true
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
        } catch (e: Exception) {
            Logger.logException(e)
            mediaPlayer?.release()
            mediaPlayer = null
        }

    }

    /**
     * Can be called any number of times: stop may throw if the player never started, so reset and
     * release run in finally. Vibration is cancelled even when there is no player.
     */
    private fun releaseSound() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.stop()
            } catch (e: IllegalStateException) {
                Logger.logException(e)
            } finally {
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
                mediaPlayer = null
            }
        }
        AppHelper.cancelVibration(this)
    }

    /**
     * What values the handler messages carry, read in dispatchMessage.
     */
    companion object {
        private const val DISMISS_SCREEN_AFTER_3_MINS_ID = 123
        private const val RELEASE_SOUND_ON_STOP_ID = 124
    }
}
