/*
 * Turns the result of the compute show command into Spinnaker instance models. Each web server
 * instance becomes one MicrosInstance tagged with the given account, the environment as region,
 * and the web server's auto scaling group as server group, with launch time taken from the group
 * name's deploy date. A null web server yields an empty set.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.netflix.spinnaker.clouddriver.model.HealthState

/**
 * The result of the compute show command.
 */
data class ComputeShowResult(val webServer: WebServer?) {
    /**
     * The instances that make up this ComputeShowResult.
     */
    fun getInstances(accountName: String, env: String, asgName: MicrosAutoScalingGroupName): Set<MicrosInstance> =
        webServer?.let { webServer ->
            webServer.instances.map {
                MicrosInstance(
                    instanceId = it.instanceId,
                    healthState = when {
                        // Up needs both the InService lifecycle and the Healthy status; for
                        // example, InService with any other health status falls through to
                        // Unknown.
                        it.lifecycleState == "InService" && it.healthStatus == "Healthy" -> HealthState.Up
                        it.lifecycleState == "OutOfService" -> HealthState.OutOfService
                        else -> HealthState.Unknown
                    },
                    launchTime = asgName.deployDate.toEpochMilli(),
                    availabilityZone = it.availabilityZone,
                    region = env,
                    account = accountName,
                    serverGroup = webServer.autoScalingGroupName,
                    type = "micros"
                )
            }.toSet()
        } ?: setOf()
}
