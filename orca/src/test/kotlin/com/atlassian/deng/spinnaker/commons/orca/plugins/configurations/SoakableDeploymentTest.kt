/*
 * Checks how a soak-time map read from JSON becomes wait stages. Each rendered risk level gets one
 * stage, enabled by an expression on parameters['riskLevel'], and a zero-second stage enabled for
 * no-soak and skip-to-prod follows them. The helper wraps the parsed SoakTime, or null, in an
 * anonymous SoakableDeployment and returns its rendered stages.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

import com.atlassian.deng.spinnaker.commons.orca.objectMapper
import com.atlassian.deng.spinnaker.commons.templating.primitive.StageEnabled
import com.atlassian.deng.spinnaker.commons.templating.primitive.WaitStage
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SoakableDeploymentTest {
    private fun stages(json: String?) = object : SoakableDeployment {
        override val soakTime = json?.let { objectMapper.readValue<SoakTime>(it) }
    }.renderSoakStages()

    private val noSoak = WaitStage("no soak", 0, StageEnabled("(parameters['riskLevel'] == 'no-soak') || (parameters['riskLevel'] == 'skip-to-prod')"))

    @Test
    fun `a default soak time gives one soak stage besides no-soak`() {
        // With a default of 30m (1800 seconds), the high-risk entry gets no stage of its own. The
        // default stage is enabled for every level except the two no-soak ones.
        assertEquals(listOf(
            WaitStage("default soak", 1800, StageEnabled("(parameters['riskLevel'] != 'no-soak') && (parameters['riskLevel'] != 'skip-to-prod')")),
            noSoak
        ), stages("""{"default": "30m", "high-risk": "1d"}"""))
    }

    @Test
    fun `risk levels fall back to the lower level's time`() {
        assertEquals(listOf(
            WaitStage("high-risk soak", 7200, StageEnabled("(parameters['riskLevel'] == 'high-risk')")),
            WaitStage("medium-risk soak", 7200, StageEnabled("(parameters['riskLevel'] == 'medium-risk')")),
            WaitStage("low-risk soak", 7200, StageEnabled("(parameters['riskLevel'] == 'low-risk')")),
            noSoak
        ), stages("""{"low-risk": "2h"}"""))
        // High-risk 1d is 86400 seconds and a bare "3600" is read as seconds. Low-risk has no
        // lower level to fall back to, so it waits 0.
        assertEquals(listOf(86400L, 3600L, 0L), stages("""{"high-risk": "1d", "medium-risk": "3600"}""").take(3).map { it.waitTime })
    }

    @Test
    fun `no soak time renders no stages and a bad time string is refused`() {
        // Without any soak time nothing is rendered, not even the no-soak stage.
        assertEquals(emptyList<WaitStage>(), stages(null))
        assertEquals(emptyList<WaitStage>(), stages("{}"))
        assertThrows<JsonMappingException> { stages("""{"default": "soon"}""") }
    }
}
