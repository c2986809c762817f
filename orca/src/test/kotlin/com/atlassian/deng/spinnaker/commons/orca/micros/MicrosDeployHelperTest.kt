/*
 * Tests MicrosDeployHelper against FakeClouddriver. It covers how the helper records a deploy
 * answer in the stage context, finds the deploying and source server groups, retries polls with
 * cache refreshes, and looks up server groups using the context's account and region. Each
 * helper() call builds a new helper over the same stage, so whatever one helper writes to the
 * context is what the next one reads. serverGroup serves server groups with a status and with
 * traffic and type tags.
 */
package com.atlassian.deng.spinnaker.commons.orca.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.MicrosException
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosAsyncDeployResponse
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosDeployResponse
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosServerGroupStatus
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosStackName
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosStackType
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosUpgradeMode
import com.atlassian.deng.spinnaker.commons.orca.FakeClouddriver
import com.atlassian.deng.spinnaker.commons.orca.execution
import com.atlassian.deng.spinnaker.commons.orca.objectMapper
import com.atlassian.deng.spinnaker.commons.orca.stage
import com.netflix.spectator.api.DefaultRegistry
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import com.netflix.spinnaker.orca.clouddriver.CloudDriverCacheService
import com.netflix.spinnaker.orca.clouddriver.OortService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MicrosDeployHelperTest {
    private val clouddriver = FakeClouddriver()
    private val registry = DefaultRegistry()
    /**
     * The shared stage supplies account acct and region ddev, which appear in every lookup path.
     */
    private val stage = execution().stage("microsDeploy", mapOf("account" to "acct", "region" to "ddev", "application" to "app"))

    private fun helper(stage: StageExecution = this.stage) = MicrosDeployHelper(objectMapper, clouddriver.service(OortService::class.java),
        clouddriver.service(MicrosClouddriverService::class.java), stage, registry, clouddriver.service(CloudDriverCacheService::class.java))

    private fun serverGroup(name: String, traffic: String, type: String) {
        clouddriver.answers["/serverGroups/acct/ddev/$name"] = mapOf("name" to name, "status" to "CREATE_COMPLETE", "tags" to mapOf("traffic" to traffic, "type" to type))
    }

    @Test
    fun `a sync deploy answer is stored and its server group tracked`() {
        // A map with id and upgradeMode is taken as a sync answer, and its id is also written
        // under the deprecated current-stack key.
        helper().handleStartDeployOperationCompleted(mapOf("id" to "svc--ddev--d1", "upgradeMode" to "DEFAULT"))
        assertEquals("svc--ddev--d1", stage.context[MicrosDeployHelper.DEPRECATED_PROP_CURR_STACK])
        serverGroup("svc--ddev--d1", "10", "canary")

        // A new helper reads back what the previous one stored.
        val helper = helper()
        assertEquals(MicrosDeployResponse("svc--ddev--d1", MicrosUpgradeMode.DEFAULT), helper.startDeployResponse)
        assertNull(helper.startAsyncDeployResponse)
        val deploying = helper.deployingServerGroup!!
        // svc--ddev--d1 splits on double dashes into service svc, environment ddev and deployment
        // d1.
        assertEquals(MicrosStackName("svc", "ddev", "d1"), deploying.name)
        // Tag strings become typed values: traffic "10" gives 10, and type "canary" gives CANARY.
        assertEquals(listOf(MicrosServerGroupStatus.CREATE_COMPLETE, 10, MicrosStackType.CANARY), listOf(deploying.status, deploying.traffic, deploying.type))
        // A canary server group being deployed makes the deploy progressive.
        assertTrue(helper.isProgressive)

        serverGroup("svc--ddev--d1", "unknown", "stable")
        // A stable server group whose traffic tag is not a number does not make the deploy
        // progressive.
        assertFalse(helper().isProgressive)
        clouddriver.answers["/serverGroups/acct/ddev/svc--ddev--d1"] = mapOf("name" to "svc--ddev--d1", "tags" to mapOf("type" to "canary"))
        // A missing traffic tag gives null traffic rather than an error.
        assertNull(helper().deployingServerGroup!!.traffic)
    }

    @Test
    fun `an async deploy answer is stored, one matching neither form is not`() {
        // A map with only operationId is an async answer, and the sync answer stays null.
        helper().handleStartDeployOperationCompleted(mapOf("operationId" to "op-1"))
        assertEquals(MicrosAsyncDeployResponse("op-1"), helper().startAsyncDeployResponse)
        assertNull(helper().startDeployResponse)

        val other = execution().stage("microsDeploy")
        // A map in neither form leaves the context untouched.
        helper(other).handleStartDeployOperationCompleted(mapOf("status" to "ok"))
        assertEquals(emptyMap<String, Any>(), other.context)

        // The sync answer is read from the micros.deploy.response key, and upgrade mode
        // CFN_PROGRESSIVE makes the deploy progressive.
        other.context["micros.deploy.response"] = mapOf("id" to "svc--ddev--d2", "upgradeMode" to "CFN_PROGRESSIVE")
        assertTrue(helper(other).isProgressive)
    }

    @Test
    fun `the source server group is the stable one, else the plain server group`() {
        stage.context["source"] = mapOf("serverGroupName" to "svc--ddev--s0")
        serverGroup("svc--ddev--s0", "100", "stable")
        // The cluster lookup below is not answered yet, so the server group named in source is
        // used.
        assertEquals(100, helper().sourceServerGroup?.traffic)

        // Once the cluster's current enabled server group is answered, it takes precedence over
        // the source entry, which is still set.
        clouddriver.answers["/applications/app/clusters/production-micros/svc/micros/ddev/serverGroups/target/CURRENT?onlyEnabled=true"] =
            mapOf("name" to "svc--ddev--s1", "tags" to mapOf("traffic" to "90", "type" to "stable"))
        assertEquals(MicrosStackName("svc", "ddev", "s1"), helper().sourceServerGroup?.name)
    }

    @Test
    fun `retries refresh the cache at 50 and 80 percent, then fail`() {
        stage.context[MicrosDeployHelper.DEPRECATED_PROP_CURR_STACK] = "svc--ddev--d1"
        serverGroup("svc--ddev--d1", "0", "canary")
        // An empty answer lets the cache refresh POSTs succeed.
        clouddriver.answers["/cache/micros/ServerGroup"] = emptyMap<String, Any>()
        val helper = helper()
        // Each call up to the limit returns RUNNING and increments poll.retryCount in the stage
        // context.
        repeat(10) { assertEquals(ExecutionStatus.RUNNING, helper.taskRetry("poll", 10, "gave up").status) }
        assertEquals(10, stage.context["poll.retryCount"])
        // With a limit of 10, the refresh is posted twice, at the 50% and 80% marks, which are
        // retries 5 and 8.
        assertEquals(2, clouddriver.requests.count { it.method == "POST" && it.url.endsWith("/cache/micros/ServerGroup") })

        // The eleventh call exceeds the limit. It throws with the retry count in its message and
        // increments the retry-exceeded counter tagged with the subject.
        val e = assertThrows<MicrosException> { helper.taskRetry("poll", 10, "gave up") }
        assertEquals("gave up after 11 retries", e.message)
        assertEquals(1, registry.counter(MicrosDeployHelper.DEPLOYMENTS_POLL_RETRY_EXCEEDED, "subject", "poll").count())
    }

    @Test
    fun `server groups are looked up with the context's account and region`() {
        // A lookup answered with 404 gives null.
        assertNull(helper().getServerGroup(MicrosStackName.from("svc--ddev--none")))
        // A stage whose context has no account or region makes the lookup throw.
        assertThrows<MicrosException> { helper(execution().stage("microsDeploy")).getServerGroup(MicrosStackName.from("svc--ddev--d1")) }
        // A name without double-dash parts is rejected.
        assertThrows<IllegalArgumentException> { MicrosStackName.from("svc-ddev") }
    }
}
