/*
 * Shows a two-item list, local then cloud, and hands the choice to the BackupFragment found among
 * the parent fragment manager's fragments. That fragment must be in that manager, because first
 * throws when no fragment matches.
 */
package com.meldaro.diaries.features.backup.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.meldaro.diaries.backup.ui.BackupFragment
import com.meldaro.diaries.bills.R

/**
 * Asks which backup to delete.
 */
class DeleteBackupDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val items = arrayOf(getString(R.string.backup_local), getString(R.string.backup_cloud))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.backup_delete)
            .setItems(items) { _, which ->
                val backupFragment = parentFragmentManager.fragments.first { it is BackupFragment } as BackupFragment
                // Index 0 is the local item of items and any other index is the cloud item, so a
                // change to the order of items must be matched here.
                if (which == 0) backupFragment.deleteLocalBackup() else backupFragment.deleteCloudBackup()
            }
            .create()
    }
}
