/*
 * A Micros instance in Spinnaker's terms; ModelsTest shows getInstances setting type micros and
 * using the group's deploy time as launchTime.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.netflix.spinnaker.clouddriver.model.HealthState

data class MicrosInstance(
    val instanceId: String,
    val healthState: HealthState,
    val launchTime: Long,
    val availabilityZone: String,
    val region: String,
    val account: String,
    val serverGroup: String,
    val type: String
)
