/*
 * Checks the model classes through Jackson. It covers deployment slots in
 * ServiceDeploymentContainer, health mapping in ComputeShowResult, and MicrosDeploymentInfo
 * defaults. It also covers ServiceType names and operation descriptions converted from plain maps.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.description.DeployServiceDescription
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.description.MicrosOperationDescription
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.description.UndeployServiceDescription
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.netflix.spinnaker.clouddriver.model.HealthState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.time.Instant

class ModelsTest {
    private val objectMapper = jacksonObjectMapper()

    @Test
    fun `deployment slots give type, traffic and ids in slot order`() {
        // Stack ids follow service--env--deploymentId, so the slots hold deployment ids s1, p1, c1
        // and x1, with s1 also listed as persistent.
        val container = objectMapper.readValue<ServiceDeploymentContainer>("""{
            "stable": {"id": "svc--ddev--s1", "uri": "u", "traffic": 90},
            "previous": {"id": "svc--ddev--p1", "uri": "u", "traffic": null},
            "canary": {"id": "svc--ddev--c1", "uri": "u", "traffic": 10},
            "persistent": [{"id": "svc--ddev--x1", "uri": "u", "traffic": null}, {"id": "svc--ddev--s1", "uri": "u", "traffic": 5}]}""")

        // deploymentId is the third part of the slot's stack id.
        assertEquals("s1", container.stable!!.deploymentId)
        // s1 sits in both stable and persistent, yet it reports STABLE: the stable slot wins.
        assertEquals(MicrosStackType.STABLE, container.deploymentType("s1"))
        assertEquals(MicrosStackType.CANARY, container.deploymentType("c1"))
        assertEquals(MicrosStackType.PERSISTENT, container.deploymentType("x1"))
        // An id found in no slot gives UNKNOWN rather than null.
        assertEquals(MicrosStackType.UNKNOWN, container.deploymentType("zz"))
        assertEquals(90, container.getTraffic("s1"))
        // previous has null traffic, and null comes back.
        assertNull(container.getTraffic("p1"))
        // x1 is persistent with null traffic, yet it reads 0.
        assertEquals(0, container.getTraffic("x1"))
        // An unknown id gives null.
        assertNull(container.getTraffic("zz"))
        // Ids follow the slot order stable, previous, canary, persistent, and the repeated s1 is
        // kept.
        assertEquals(listOf("s1", "p1", "c1", "x1", "s1"), container.collectDeploymentIds())
    }

    @Test
    fun `compute instances get their health state`() {
        // One group with three instances, covering each health combination asserted below.
        val result = objectMapper.readValue<ComputeShowResult>("""{"webServer": {"autoScalingGroupName": "asg", "autoScalingGroupARN": "arn",
            "minSize": 1, "maxSize": 3, "desiredCapacity": 3, "instances": [
            {"instanceId": "i-1", "lifecycleState": "InService", "healthStatus": "Healthy", "availabilityZone": "az1"},
            {"instanceId": "i-2", "lifecycleState": "InService", "healthStatus": "Unhealthy", "availabilityZone": "az1"},
            {"instanceId": "i-3", "lifecycleState": "OutOfService", "healthStatus": "Healthy", "availabilityZone": "az2"}]}}""")
        val deployDate = Instant.ofEpochMilli(1000)

        // ddev is passed in the region position, as the expected instance's region field shows.
        val instances = result.getInstances("acct", "ddev", MicrosAutoScalingGroupName("asg", deployDate))
        // InService plus Healthy is Up, InService plus Unhealthy is Unknown, and OutOfService
        // stays OutOfService even when Healthy. Sorting is needed because the result is a set.
        assertEquals(
            listOf(HealthState.Up, HealthState.Unknown, HealthState.OutOfService),
            instances.sortedBy { it.instanceId }.map { it.healthState }
        )
        // launchTime is the group's deploy date in milliseconds, 1000 here, and type is micros.
        assertEquals(MicrosInstance("i-1", HealthState.Up, 1000, "az1", "ddev", "acct", "asg", "micros"), instances.first())
        // A result without a web server gives an empty set.
        assertEquals(emptySet<MicrosInstance>(), ComputeShowResult(null).getInstances("acct", "ddev", MicrosAutoScalingGroupName("asg", deployDate)))
    }

    @Test
    fun `deployment info and service type are read from JSON`() {
        val info = objectMapper.readValue<MicrosDeploymentInfo>("""{"service": "svc", "deploymentId": "d1", "env": "ddev", "stack": "s",
            "stackId": "svc--ddev--d1", "status": "CREATE_COMPLETE", "persistent": false, "time": 5, "upgradeMode": null,
            "outputs": {"postdeployParams": {"TriggeredBy": "me"}}}""")
        // version is absent from the JSON and defaults to UNKNOWN.
        assertEquals("UNKNOWN", info.version)
        assertNull(info.upgradeMode)
        // The TriggeredBy key lands in triggeredBy.
        assertEquals("me", info.outputs?.postdeployParams?.triggeredBy)

        // The lower-case name micro reads as MICRO.
        assertEquals(ServiceType.MICRO, objectMapper.readValue<ServiceType>("\"micro\""))
        val lenient = jacksonObjectMapper().enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)
        // With Jackson's unknown-enum feature on, an unmatched name falls back to UNKNOWN, the
        // enum's default value.
        assertEquals(ServiceType.UNKNOWN, lenient.readValue<ServiceType>("\"other\""))
    }

    @Test
    fun `operation descriptions are converted from a JSON map`() {
        // type dev maps to MicrosEnvironmentType.dev, a lower-case constant.
        val environment = mapOf("id" to "ddev", "type" to "dev", "awsRegion" to "us-east-1")
        val context = mapOf("application" to "app", "pipelineConfigId" to "p", "executionId" to "e", "stageId" to "s",
            "taskId" to "t", "user" to "u", "compliant" to true)

        val deploy = objectMapper.convertValue<DeployServiceDescription>(mapOf("environment" to environment, "serviceName" to "svc-a",
            "serviceDescriptor" to mapOf("name" to "svc-a"), "pipelineExecutionContext" to context, "persistent" to true))
        assertEquals(MicrosEnvironment("ddev", MicrosEnvironmentType.dev, "us-east-1"), deploy.environment)
        // A plain string becomes a MicrosServiceName through its delegating creator.
        assertEquals(MicrosServiceName("svc-a"), deploy.serviceName)
        assertEquals(mapOf("name" to "svc-a"), deploy.serviceDescriptor)
        assertEquals(true, deploy.pipelineExecutionContext?.compliant)
        // persistent is set here; ignoreDeepCheck defaults to false and upgradeMode to null.
        assertEquals(listOf(true, false, null), listOf(deploy.persistent, deploy.ignoreDeepCheck, deploy.upgradeMode))

        // An undeploy needs only environment and serviceName.
        val undeploy = objectMapper.convertValue<UndeployServiceDescription>(mapOf("environment" to environment, "serviceName" to "svc-a"))
        assertEquals("svc-a", undeploy.serviceName.name)

        val operation = objectMapper.convertValue<MicrosOperationDescription>(mapOf("environment" to environment, "serviceName" to "svc-a",
            "microsOperation" to "scale", "requestMethod" to "GET", "requestPath" to "/scale", "requestBody" to null))
        // A null requestBody stays null.
        assertEquals(listOf("scale", "GET", "/scale", null), listOf(operation.microsOperation, operation.requestMethod, operation.requestPath, operation.requestBody))
    }
}
