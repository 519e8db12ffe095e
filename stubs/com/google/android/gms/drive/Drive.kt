// Stand-in for the Google Drive Android API entry point. There is no Drive here: the signed-in
// account's "app folder" is a folder on this machine, named by the system property
// gms.drive.appfolder (default: <filesDir>/drive_appfolder).
package com.google.android.gms.drive

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import java.io.File

object Drive {
    @JvmField
    val SCOPE_APPFOLDER = Scope("https://www.googleapis.com/auth/drive.appdata")

    internal fun appFolder(context: Context): File =
        System.getProperty("gms.drive.appfolder")?.let { File(it) } ?: File(context.filesDir, "drive_appfolder")

    @JvmStatic
    fun getDriveClient(context: Context, account: GoogleSignInAccount): DriveClient =
        DriveClient(context.applicationContext)

    @JvmStatic
    fun getDriveResourceClient(context: Context, account: GoogleSignInAccount): DriveResourceClient =
        DriveResourceClient(context.applicationContext)
}
