// Stand-in for the Drive API's Query: the app builds only the empty query, which matches everything.
package com.google.android.gms.drive.query

class Query private constructor() {
    class Builder {
        fun build(): Query = Query()
    }
}
