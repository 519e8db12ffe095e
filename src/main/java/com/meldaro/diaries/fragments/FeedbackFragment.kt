/*
 * Builds a feedback screen that collects a topic, a message and device and app details, then hands
 * them to an email app. setupViews fills the topic spinner and the read-only device, OS, version
 * and build fields, and sendFeedback later reads those same views back into a subject and body.
 * The send menu item starts sendFeedback, which shows a cancelable progress dialog whose dismissal
 * pops this fragment off the back stack. resume() dismisses that dialog and clears the reference.
 * If starting the mailto chooser throws, a generic ShareCompat chooser is used instead.
 */
package com.meldaro.diaries.fragments

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.core.app.ShareCompat

import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.Resumable
import com.meldaro.diaries.ui.base.BaseFragment
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.Logger
import com.meldaro.diaries.util.ViewHelper

import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_feedback.*

class FeedbackFragment : BaseFragment(), Resumable {

    // Non-null only from the start of a send until resume() clears it.
    private var progressDialog: ProgressDialog? = null

    private fun sendFeedback() {
        // The last two arguments make the dialog indeterminate and cancelable, so the user can
        // dismiss it, and any dismissal runs the listener below.
        progressDialog = ProgressDialog.show(context, null, "...", true, true)
        progressDialog?.setOnDismissListener {
            // Dismissal can happen after the fragment is detached, when popping the back stack
            // through the activity would not apply.
            if (isAdded) {
                activity?.supportFragmentManager?.popBackStack()
            }
        }

        // Gives, for example, "<app name>: <selected topic> (<current date and time>)", using the
        // spinner item's string form.
        val subject = String.format(
            "%s: %s (%s)",
            getString(R.string.app_name),
            feedback_topic_spinner.selectedItem,
            DateHelper.formatDateTimeMinutes(Calendar.getInstance().time))
        // Throws if the fragment is not attached, because context is null then.
        val premium = if (AppPreferences.clearPurchased(context!!)) " (Premium)" else ""
        // Lays out the message, a blank line, the device and OS lines, a blank line, then the
        // version (with " (Premium)" appended when clearPurchased is true) and the build.
        val body = String.format(
            "%s\n\n%s: %s\n%s: %s\n\n%s: %s\n%s: %s\n",
            feedback_message.text,
            getString(R.string.feedback_device),
            feedback_device_value.text,
            "Android",
            feedback_os_value.text,
            getString(R.string.feedback_app_info_version),
            feedback_app_info_version_value.text.toString() + premium,
            getString(R.string.feedback_app_info_build),
            feedback_app_info_build_value.text)
        try {
            // ACTION_SENDTO with a mailto URI offers only apps that handle email addresses.
            val send = Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@mail.example", null
                )
            )
            send.putExtra(Intent.EXTRA_SUBJECT, subject)
            send.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(
                Intent.createChooser(
                    send,
                    getString(R.string.feedback_send_email)
                )
            )
        } catch (e: Exception) {
            // The fallback uses the message/rfc822 type so that share targets which accept email
            // can take the same subject and body.
            Logger.logException(e)
            // No app handles mailto: fall back to a generic share of the message
            ShareCompat.IntentBuilder.from(activity!!)
                .setType("message/rfc822")
                .addEmailTo("support@mail.example")
                .setText(body)
                .setSubject(subject)
                .setChooserTitle(subject)
                .startChooser()
        }
    }

    override fun getTitle() = R.string.navigation_menu_feedback
    override fun getLayoutId() = R.layout.fragment_feedback

    override fun setupViews() {
        // Without this, onCreateOptionsMenu is not called and the send item never appears.
        setHasOptionsMenu(true)
        feedback_topic_spinner.adapter =
            object : ArrayAdapter<String>(context!!, R.layout.spinner_drop_down, resources.getStringArray(R.array.feedback_topics)) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val v = super.getView(position, convertView, parent)
                    if (ViewHelper.isRtl(parent)) {
                        // Halves the vertical padding and zeroes the start-side padding, which is
                        // the right side in RTL and the left side otherwise. For example, a top
                        // padding of 16 becomes 8.
                        v.setPadding(v.paddingLeft, v.paddingTop / 2, 0, v.paddingBottom / 2)
                    } else {
                        v.setPadding(0, v.paddingTop / 2, v.paddingRight, v.paddingBottom / 2)
                    }
                    return v
                }
            }
        // These values are shown to the user and are later copied into the email body.
        feedback_device_value.text = String.format("%s %s", Build.MANUFACTURER, Build.MODEL)
        feedback_os_value.text = Build.VERSION.RELEASE
        feedback_app_info_version_value.text = "2.1.9"
        feedback_app_info_build_value.text = 78.toString()
        // Moves initial focus to the root view rather than an input field.
        feedback_root.requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_send, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the send item is handled here, and every other item goes to the superclass.
        return if (item.itemId == R.id.send) {
            sendFeedback()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // Safe to call repeatedly, because after one dismissal the field is null and later calls do
    // nothing.
    override fun resume() {
        progressDialog?.also {
            ViewHelper.dismissDialog(it)
            progressDialog = null
        }
    }
}
