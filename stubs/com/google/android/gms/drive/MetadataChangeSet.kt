// Stand-in for the Drive API's MetadataChangeSet: the title, mime type, star and custom properties
// given to a new file.
package com.google.android.gms.drive

import com.google.android.gms.drive.metadata.CustomPropertyKey
import java.util.Properties

class MetadataChangeSet private constructor(internal val properties: Properties) {

    class Builder {
        private val properties = Properties()

        fun setTitle(title: String): Builder = apply { properties.setProperty("title", title) }

        fun setMimeType(mimeType: String): Builder = apply { properties.setProperty("mimeType", mimeType) }

        fun setStarred(starred: Boolean): Builder = apply { properties.setProperty("starred", starred.toString()) }

        fun setCustomProperty(key: CustomPropertyKey, value: String): Builder =
            apply { properties.setProperty(key.stored(), value) }

        fun build(): MetadataChangeSet = MetadataChangeSet(properties)
    }
}
