/*
 * Lets callers ask an object to resume through one method.
 */
package com.meldaro.diaries.callbacks

interface Resumable {

    fun resume()
}
