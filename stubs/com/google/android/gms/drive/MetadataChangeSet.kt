// Stand-in for the Drive API's MetadataChangeSet: the title and custom properties given to a new
// file (the mime type and star are not kept: nothing reads them back).
package com.google.android.gms.drive

import com.google.android.gms.drive.metadata.CustomPropertyKey
import java.util.Properties

class MetadataChangeSet private constructor(internal val properties: Properties) {

    class Builder {
        private val properties = Properties()

        fun setTitle(title: String): Builder = apply { properties.setProperty("title", title) }

        fun setMimeType(mimeType: String): Builder = this

        fun setStarred(starred: Boolean): Builder = this

        fun setCustomProperty(key: CustomPropertyKey, value: String): Builder =
            apply { properties.setProperty(key.stored(), value) }

        fun build(): MetadataChangeSet = MetadataChangeSet(properties)
    }
}
