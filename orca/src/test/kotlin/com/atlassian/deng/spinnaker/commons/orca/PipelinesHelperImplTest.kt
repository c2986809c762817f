package com.atlassian.deng.spinnaker.commons.orca

import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import com.launchdarkly.sdk.server.Components
import com.launchdarkly.sdk.server.LDClient
import com.launchdarkly.sdk.server.LDConfig
import com.launchdarkly.sdk.server.integrations.TestData
import com.netflix.spinnaker.kork.artifacts.model.Artifact
import com.netflix.spinnaker.kork.artifacts.model.ExpectedArtifact
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus
import com.netflix.spinnaker.orca.clouddriver.OortService
import com.netflix.spinnaker.orca.front50.Front50Service
import com.netflix.spinnaker.orca.pipeline.model.DefaultTrigger
import com.netflix.spinnaker.orca.pipeline.model.TaskExecutionImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.support.DefaultListableBeanFactory
import java.util.Base64

class PipelinesHelperImplTest {
    private val stored = mapOf("id" to "p-1", "application" to "app", "name" to "deploy", "index" to 0,
        "triggers" to listOf(mapOf("type" to "git", "updateTs" to 1)))
    /**
     * getPipeline returns the stored pipeline only for id p-1; any other id gets a pipeline of
     * application "other". Every other Front50Service method throws.
     */
    private val front50 = fake<Front50Service>(
        "getPipeline" to { args -> if (args[0] == "p-1") stored else mapOf("application" to "other") },
        "getPipelines" to { listOf(stored) }
    )
    private val clouddriver = FakeClouddriver()
    private val flags = TestData.dataSource()
    /**
     * Events are turned off so the client sends nothing, and flags come only from TestData.
     */
    private val ldClient = LDClient("sdk-key", LDConfig.Builder().dataSource(flags).events(Components.noEvents()).build())

    /**
     * The bean factory wraps front50 in an ObjectProvider, which is the form the constructor
     * takes.
     */
    private fun helper() = PipelinesHelperImpl(objectMapper,
        DefaultListableBeanFactory().apply { registerSingleton("front50", front50) }.getBeanProvider(Front50Service::class.java),
        clouddriver.service(OortService::class.java), ldClient)

    @Test
    fun `a pipeline that differs only in service-managed fields is unchanged`() {
        // Without an id, the stored pipeline is found through getPipelines. Here index and the
        // trigger's updateTs differ, but these fields are not compared.
        val same = stored - "id" + mapOf("index" to 3, "triggers" to listOf(mapOf("type" to "git", "updateTs" to 2)))
        assertNull(helper().checkIfChanged(same) { _, new -> new })

        val changed = same + ("description" to "new")
        // A real change reaches the callback, and its result carries the stored id added to the
        // new pipeline.
        assertEquals(changed + ("id" to "p-1"), helper().checkIfChanged(changed) { _, new -> new })

        val newPipeline = mapOf("application" to "app", "name" to "other")
        // No stored pipeline has this name, so the very same map comes back and the callback never
        // runs.
        assertSame(newPipeline, helper().checkIfChanged(newPipeline) { _, _ -> error("not called") })

        // An id whose stored pipeline belongs to another application is rejected.
        assertThrows<IllegalArgumentException> { helper().checkIfChanged(same + ("id" to "p-2")) { _, new -> new } }
    }

    @Test
    fun `the archetype role is attached when the flag is on and the cluster has an archetype`() {
        val pipeline = mapOf("name" to "deploy", "roles" to listOf("team"))
        val path = "/applications/svc/clusters/acct/svc/micros"
        clouddriver.answers[path] = mapOf("serverGroups" to listOf(mapOf("moniker" to mapOf("app" to "x-archetype"))))
        // With the flag off (the TestData default), the input map comes back, and clouddriver is
        // not queried, as the recorded requests at the end show.
        assertSame(pipeline, helper().attachAdditionalSliverRoles(pipeline, "svc", "acct", "micros"))

        flags.update(flags.flag(PipelinesHelperImpl.ENABLE_ARCHETYPE_ROLE_FOR_SLIVER_FF).booleanFlag().variationForAllUsers(true))
        // With the flag on, the first server group's moniker app gets "-deployers" appended and is
        // added after the existing roles.
        assertEquals(listOf("team", "x-archetype-deployers"), helper().attachAdditionalSliverRoles(pipeline, "svc", "acct", "micros")["roles"])
        // An application that is itself the archetype gets no extra role and makes no request.
        assertSame(pipeline, helper().attachAdditionalSliverRoles(pipeline, "x-archetype", "acct", "micros"))

        clouddriver.answers.remove(path)
        // Without an answer the fake returns 404, and the helper returns the input instead of
        // failing.
        assertSame(pipeline, helper().attachAdditionalSliverRoles(pipeline, "svc", "acct", "micros"))
        // Only the two flag-on calls for svc reached clouddriver, and both used the same cluster
        // path.
        assertEquals(listOf(path, path), clouddriver.requests.map { it.url.removePrefix(FakeClouddriver.URL) })
    }

    @Test
    fun `stage helpers`() {
        val helper = helper()
        // encodePipeline yields Base64 of the map's compact JSON.
        assertEquals("""{"a":1}""", String(Base64.getDecoder().decode(helper.encodePipeline(mapOf("a" to 1)))))

        val execution = execution()
        val done = execution.stage("deploy").apply { status = ExecutionStatus.SUCCEEDED }
        val stage = execution.stage("check")
        stage.tasks = listOf(TaskExecutionImpl().apply { id = "t1"; status = ExecutionStatus.SUCCEEDED },
            TaskExecutionImpl().apply { id = "t2"; status = ExecutionStatus.RUNNING })
        // The succeeded deploy stage is passed over in favour of check, whose task t2 is still
        // running.
        assertSame(stage, helper.getRunningStage(execution))
        // The context holds the application, pipeline config id, execution id, stage id, the
        // running task's id t2, the trigger user, and false.
        assertEquals(PipelineExecutionContext("app", "config-1", "exec-1", stage.id, "t2", "user-1", false), helper.toPipelineExecutionContext(stage))

        // Skipping marks the stage SKIPPED with unchanged=true in its result context. It also
        // marks every task SUCCEEDED, including the one that was running.
        val result = helper.skipStageGracefully(stage)
        assertEquals(ExecutionStatus.SKIPPED, result.status)
        assertEquals(mapOf("unchanged" to true), result.context)
        assertEquals(listOf(ExecutionStatus.SUCCEEDED, ExecutionStatus.SUCCEEDED), stage.tasks.map { it.status })
        // Earlier stages stay in place and are left as they were.
        assertEquals(done, execution.stages.first())
    }

    @Test
    fun `artifact metadata is taken from bound, trigger or find-artifact stage artifacts`() {
        val artifact = Artifact.builder().type("config-registry/object").metadata(mapOf("compliant" to true)).build()
        val bound = execution().apply { trigger.resolvedExpectedArtifacts = listOf(ExpectedArtifact.builder().boundArtifact(artifact).build()) }
        val fromTrigger = execution().apply { trigger = DefaultTrigger("manual", null, "user-1", mutableMapOf(), mutableListOf(artifact)) }
        val fromStage = execution().apply {
            stage("findArtifactFromExecution").outputs["resolvedExpectedArtifacts"] = listOf(mapOf("boundArtifact" to artifact))
        }
        // Each of the three sources gives the same compliant metadata.
        listOf(bound, fromTrigger, fromStage).forEach {
            assertEquals(true, helper().resolveArtifactMetadata(it.stage("deploy"))?.compliant)
        }

        val twice = execution().apply { trigger = DefaultTrigger("manual", null, "user-1", mutableMapOf(), mutableListOf(artifact, artifact)) }
        // Two candidate artifacts are ambiguous, which gives null.
        assertNull(helper().resolveArtifactMetadata(twice.stage("deploy")))
        // An execution with no artifacts at all gives null.
        assertNull(helper().resolveArtifactMetadata(execution().stage("deploy")))
    }
}
