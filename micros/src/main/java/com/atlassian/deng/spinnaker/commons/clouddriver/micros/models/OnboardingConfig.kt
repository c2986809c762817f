/*
 * Holds onboarding settings that Spring Boot binds through the constructor; any property left
 * unset keeps its default.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
data class OnboardingConfig (
        val cacheEnabled: Boolean = false,
        val cacheName: String = "micros-services-provider",
        val onboardingInfoMaxTtlSec: Long = 60 * 5,
        val maxParallel: Int = 10
)
