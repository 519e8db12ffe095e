/*
 * Offers three places to restore from: the local backup, a picked file and the cloud. The tapped
 * one goes to the BackupFragment among the parent manager's fragments, which must be present there
 * because first throws when none matches.
 */
package com.meldaro.diaries.features.backup.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.meldaro.diaries.backup.ui.BackupFragment
import com.meldaro.diaries.bills.R

/**
 * Asks where to restore from.
 */
class RestoreBackupDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val items = arrayOf(getString(R.string.backup_local), getString(R.string.backup_restore_file), getString(R.string.backup_cloud))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.backup_restore)
            .setItems(items) { _, which ->
                val backupFragment = parentFragmentManager.fragments.first { it is BackupFragment } as BackupFragment
                // The indexes follow the order of items: 0 is local, 1 is the file pick and any
                // other is cloud.
                when (which) {
                    0 -> backupFragment.restoreLocalBackup()
                    1 -> backupFragment.requestBackupFilePick()
                    else -> backupFragment.restoreCloudBackup()
                }
            }
            .create()
    }
}
