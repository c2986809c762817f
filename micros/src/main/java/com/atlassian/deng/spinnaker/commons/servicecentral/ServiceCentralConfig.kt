/*
 * Settings for reaching Service Central and for choosing the onboarding env.
 */
package com.atlassian.deng.spinnaker.commons.servicecentral

import com.atlassian.deng.spinnaker.commons.http.HttpClientConfig
import com.atlassian.deng.spinnaker.commons.util.SpinnakerOnboardingEnv

/**
 * With enabled false, the provider reads its services from its file instead.
 */
data class ServiceCentralConfig(
    val enabled: Boolean,
    val client: HttpClientConfig,
    val spinnakerOnboardingEnv: SpinnakerOnboardingEnv? = null
)
