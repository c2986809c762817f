package com.atlassian.deng.spinnaker.commons.sliver

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironmentType
import com.atlassian.deng.spinnaker.commons.micros.MicrosPerimeter
import com.atlassian.deng.spinnaker.commons.orca.plugins.configurations.RestrictTimeWindowConfig
import com.atlassian.deng.spinnaker.commons.orca.plugins.configurations.SoakTime
import com.atlassian.deng.spinnaker.commons.orca.plugins.configurations.SoakableDeployment

/**
 * Represents configuration to deploy sets of artifacts
 * (api-service, storage-service, etc.) to a specific environment.
 */
data class ServiceArchetypeDeployment(
    /**
     * The type of the deployed environment (e.g. STAGING, SLET).
     * @see MicrosEnvironmentType
     */
    val environmentType: MicrosEnvironmentType,
    val perimeters: List<MicrosPerimeter>? = null,
    /**
     * The name of the service set as defined in the Archetype Descriptor
     */
    val serviceSet: String,
    /**
     * Whether this deployment is manual
     */
    val manual: Boolean = false,
    /**
     * Defines when to deploy
     */
    val deployDuring: RestrictTimeWindowConfig? = null,
    /**
     * Defines how much time should we wait before we can follow up with next deployment.
     */
    override val soakTime: SoakTime? = null,
    val rollout: RolloutConfig = RolloutConfig()
) : SoakableDeployment
