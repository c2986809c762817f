/*
 * Declares, as read-only properties with no implementation, the Micros settings: an optional
 * onboarded-services file path, per-perimeter client configs, permitted environment types, and
 * nested configs for other services.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardingConfig
import com.atlassian.deng.spinnaker.commons.configregistry.ConfigRegistryConfig
import com.atlassian.deng.spinnaker.commons.launchdarkly.LaunchDarklyConfig
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironmentType
import com.atlassian.deng.spinnaker.commons.micros.MicrosPerimeter
import com.atlassian.deng.spinnaker.commons.servicecentral.ServiceCentralConfig
import com.atlassian.deng.spinnaker.commons.vault.VaultConfig

/**
 * Micros settings; every perimeter in clients carries its own read-only and deploy HTTP client
 * config and an enabled flag.
 */
interface MicrosConfig {
    /**
     * Nullable, so an implementation may supply no file path; every other property here is
     * non-null.
     */
    val onboardedServicesFilePath: String?
    val clients: Map<MicrosPerimeter, MicrosClientConfigPair>
    /**
     * Held as a Set, so each environment type appears at most once.
     */
    val allowedEnvTypes: Set<MicrosEnvironmentType>
    val vault: VaultConfig
    val serviceCentral: ServiceCentralConfig
    val launchDarkly: LaunchDarklyConfig
    val configRegistry: ConfigRegistryConfig
    val onboardingConfig: OnboardingConfig
}
