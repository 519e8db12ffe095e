// Stand-in for the Google Drive Android API entry point. There is no Drive here: the signed-in
// account's "app folder" is the folder <filesDir>/drive_appfolder on this machine.
package com.google.android.gms.drive

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import java.io.File

object Drive {
    @JvmField
    val SCOPE_APPFOLDER = Scope("https://www.googleapis.com/auth/drive.appdata")

    internal fun appFolder(context: Context): File = File(context.filesDir, "drive_appfolder")

    @JvmStatic
    fun getDriveClient(context: Context, account: GoogleSignInAccount): DriveClient =
        DriveClient(context.applicationContext)

    @JvmStatic
    fun getDriveResourceClient(context: Context, account: GoogleSignInAccount): DriveResourceClient =
        DriveResourceClient(context.applicationContext)
}
