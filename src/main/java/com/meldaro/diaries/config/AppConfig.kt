package com.meldaro.diaries.config

object AppConfig {
    /**
     * The build's own premium flag, apart from the purchase state. This build is not a premium
     * build, so it never reports premium.
     */
    object PremiumChecker {
        private const val PREMIUM_BUILD = false

        fun isPremium(): Boolean = PREMIUM_BUILD
    }
}
