package com.meldaro.diaries.callbacks.entry

/**
 * Marker interface
 */
interface EntryMarker
