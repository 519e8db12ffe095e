package com.meldaro.diaries.config

object Config {
    // Release build: no developer modes
    const val DEBUG = false
}
