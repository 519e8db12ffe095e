// Stand-in for the Drive API's DriveClient: requestSync makes sure the local app folder exists.
package com.google.android.gms.drive

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class DriveClient internal constructor(private val context: Context) {

    fun requestSync(): Task<Void> {
        val folder = Drive.appFolder(context)
        return if (folder.isDirectory || folder.mkdirs()) Tasks.forResult(null)
        else Tasks.forException(IOException("Cannot create $folder"))
    }
}
