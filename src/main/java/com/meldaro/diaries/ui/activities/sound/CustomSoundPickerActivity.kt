package com.meldaro.diaries.ui.activities.sound

import android.media.RingtoneManager
import android.widget.ArrayAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.edit.EditorActivity
import kotlinx.android.synthetic.main.activity_sound_picker.*

/**
 * Picks the alarm sound: prefs_key_sound is "" for silent, removed for the default, or the
 * ringtone's URI; prefs_key_sound_name holds the title shown in the settings.
 */
class CustomSoundPickerActivity : EditorActivity() {
    private val names = ArrayList<String>()
    private val sounds = ArrayList<String?>()

    override fun getLayoutId(): Int = R.layout.activity_sound_picker

    override fun setupViews() {
        super.setupViews()
        supportActionBar!!.setTitle(R.string.settings_sound)
        names.add(getString(R.string.settings_sound_none))
        sounds.add("")
        names.add(getString(R.string.settings_sound_default))
        sounds.add(null)
        // The activity manages the cursor
        val manager = RingtoneManager(this)
        manager.setType(RingtoneManager.TYPE_ALARM)
        val cursor = manager.cursor
        while (cursor.moveToNext()) {
            names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX))
            sounds.add(manager.getRingtoneUri(cursor.position).toString())
        }
        sound_list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, names)
        val current = AppPreferences.getString(this, getString(R.string.prefs_key_sound), null)
        // A stored sound that is no longer offered shows as the default
        sound_list.setItemChecked(sounds.indexOf(current).let { if (it == -1) 1 else it }, true)
    }

    override fun save() {
        val position = sound_list.checkedItemPosition
        val sound = sounds[position]
        if (sound == null) {
            AppPreferences.remove(this, getString(R.string.prefs_key_sound))
        } else {
            AppPreferences.putString(this, getString(R.string.prefs_key_sound), sound)
        }
        AppPreferences.putString(this, getString(R.string.prefs_key_sound_name), names[position])
        done()
    }
}
