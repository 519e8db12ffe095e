/*
 * Provides UI helpers that need no state of their own: a school-year calculation, a snackbar that
 * either re-requests storage permission or leads to the app's settings page, in-place sorting of
 * reminders by ReminderComparator, and a depth-first collection of the ids of a category's
 * descendants.
 */
package com.meldaro.diaries.util

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.reminder.Reminder

import java.util.ArrayList
import java.util.Calendar
import java.util.Collections

object UiHelper{

    // From November on, the following calendar year is returned
    fun getSchoolYear(): Int {
            val now = Calendar.getInstance()
            val year = now.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so NOVEMBER is 10. November and December give year +
            // 1, and October gives the current year.
            return if(now.get(Calendar.MONTH) >= Calendar.NOVEMBER) year + 1 else year
        }

    fun showSnackbar(fragment: Fragment, anchorView: View, message: String, showDetails: Boolean, isPermissionGranted: Boolean) {
        Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG).apply {
            // The retry branch takes priority over showDetails. Request code 102 is the one the
            // fragment's permission-result callback receives; below API 23 no retry action is
            // added.
            if(!isPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                setAction(R.string.retry){
                    fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 102)
                }
            }else if (showDetails){
                setAction(R.string.common_details){
                    AlertDialog.Builder(fragment.context!!, R.style.AppTheme_Dialog).apply {

                        setMessage(R.string.permission_details_read_external_message)
                        setNegativeButton(R.string.dialog_button_close, null)
                        setPositiveButton(R.string.permission_button_open_settings) { dialogInterface, i ->
                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                // The "package" URI makes the settings screen open on this app's
                                // own details page.
                                data = Uri.fromParts("package", fragment.context!!.packageName, null)
                            }
                            fragment.startActivity(intent)
                        }
                        show()
                    }
                }
            }
        }.show()
    }

    fun sortReminders(resultList: MutableList<Reminder>){
        Collections.sort(resultList, ReminderComparator)
    }

    // Recursively adds the ids of all descendants of the given parent category
    fun collectChildCategoryIds(categoryList: List<Category>, collectedIds: MutableList<Long>, parentId: Long) {
        // Direct children are gathered first, then each child's id is added before its own
        // subtree. For A(1) with children B(2) and C(3), and D(4) under B, collecting for 1 gives
        // [2, 4, 3]. The parent's own id is never added, and categories with a null parent never
        // match.
        val inner = ArrayList<Category>()
        for (c in categoryList) {
            if (c.parent?.id == parentId) {
                inner.add(c)
            }
        }
        for (child in inner) {
            collectedIds.add(child.id)
            collectChildCategoryIds(categoryList, collectedIds, child.id)
        }
    }
    
}
