package com.meldaro.diaries.callbacks

/**
 * Marker interface
 */
interface Marker
