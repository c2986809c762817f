/*
 * Tests the retrofit interface MicrosClouddriverService and the Micros response models through
 * FakeClouddriver. The first test registers answers keyed by exact path and query, so a wrong path
 * or parameter gets the fake's 404. It then checks each call's result and the JSON body sent with
 * the async status request. The second test reads service details and scaling groups from
 * hand-written JSON.
 */
package com.atlassian.deng.spinnaker.commons.orca.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosAsyncDeployEventsResult
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosDeployEvent
import com.atlassian.deng.spinnaker.commons.orca.FakeClouddriver
import com.atlassian.deng.spinnaker.commons.orca.objectMapper
import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream

class MicrosClouddriverServiceTest {
    private val clouddriver = FakeClouddriver()
    private val service = clouddriver.service(MicrosClouddriverService::class.java)

    @Test
    fun `endpoints are called with their paths, queries and body`() {
        // Without afterEvent, the query carries only region.
        clouddriver.answers["/applications/app/serverGroups/acct/svc--ddev--d1/events?region=ddev"] = listOf(MicrosDeployEvent("e1", 1, "DONE"))
        // With afterEvent, the parameter follows region in the query.
        clouddriver.answers["/applications/app/serverGroups/acct/svc--ddev--d1/events?region=ddev&afterEvent=e1"] = emptyList<Any>()
        clouddriver.answers["/applications/svc/deployments_async/ddev/status/op-1"] = MicrosAsyncDeployEventsResult("RUNNING")
        clouddriver.answers["/applications?restricted=false"] = listOf(mapOf("name" to "svc", "attributes" to mapOf("namespace" to "ns")))
        clouddriver.answers["/micros/images/acct/ddev/ami-1"] = listOf(mapOf("id" to "ami-1"))
        val context = PipelineExecutionContext("app", "cfg", "exec", "stage", "task", "user", true)

        assertEquals("e1", service.deploymentEvents("app", "acct", "svc--ddev--d1", "ddev").single().id)
        assertEquals(emptyList<MicrosDeployEvent>(), service.deploymentEvents("app", "acct", "svc--ddev--d1", "ddev", "e1"))
        assertEquals("RUNNING", service.asyncDeploymentEvents("svc", "ddev", "op-1", context).status)
        // The last recorded request is the async status call, and its body is the serialized
        // context.
        val body = ByteArrayOutputStream().also { clouddriver.requests.last().body.writeTo(it) }.toByteArray()
        assertEquals(context, objectMapper.readValue<PipelineExecutionContext>(body))
        val apps = service.getAllApplicationsUnrestricted()
        assertEquals(listOf("ns"), apps.map { it.namespace })
        // A missing attributes map gives a null namespace rather than an error.
        assertNull(ClouddriverApplication("svc", null, null).namespace)
        assertEquals("ami-1", service.getObjectFromImageId("acct", "ddev", "ami-1").single()["id"])
    }

    @Test
    fun `service and scale details are read from JSON`() {
        // Unknown fields such as extra are tolerated.
        val details = objectMapper.readValue<MicrosServiceShowDetails>("""{"service": {"owner": "me", "ssamUrl": "u", "name": "svc", "extra": 1},
            "environments": {"ddev": {"stable": {"deploymentId": "d1", "id": "svc--ddev--d1", "uri": "u", "traffic": 100}, "url": "u"}},
            "stacks": {"ddev": [{"deploymentId": "d1", "id": "svc--ddev--d1", "uri": "u"}]}}""")
        assertEquals("d1", details.environments["ddev"]?.stable?.deploymentId)
        // An environment without a canary entry reads as null.
        assertNull(details.environments["ddev"]?.canary)

        // The string is left unclosed so each instance can add its own LifecycleState and
        // HealthStatus.
        val instance = """{"InstanceId": "i", "AvailabilityZone": "az", "InstanceType": "t", "ProtectedFromScaleIn": false"""
        val scale = objectMapper.readValue<ScaleGetRestResponse>("""{"groups": {"WebServer": {"DesiredCapacity": 2, "MaxSize": 4, "MinSize": 1,
            "Instances": [$instance, "LifecycleState": "InService", "HealthStatus": "Healthy"}, $instance, "LifecycleState": "Pending", "HealthStatus": "Healthy"}]}}}""")
        scale.sanityCheck()
        val webServer = scale.webServer()
        // The size range is MinSize..MaxSize, which is 1..4. The current size is 2, matching both
        // DesiredCapacity and the instance count. Only the InService, Healthy instance counts as
        // healthy in service, giving 1.
        assertEquals(listOf(1..4, 2, 1), listOf(webServer.sizeRange, webServer.currentSize(), webServer.currentHealthyInServiceSize()))
        // With no groups, sanityCheck throws.
        assertThrows<Exception> { ScaleGetRestResponse(emptyMap()).sanityCheck() }
    }
}
