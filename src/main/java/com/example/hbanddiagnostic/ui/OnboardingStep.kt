package com.example.hbanddiagnostic.ui

/**
 * The three onboarding steps, numbered as shown in the progress indicator.
 */
enum class OnboardingStep(val n: Int) {
    /**
     * n must stay 1 to 3 to match the segment numbers OnboardingProgress hardcodes.
     */
    ACCOUNT(1),
    WATCH(2),
    SYNC(3),
}
