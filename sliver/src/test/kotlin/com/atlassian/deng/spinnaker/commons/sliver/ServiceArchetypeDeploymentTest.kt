/*
 * Reads a full deployment from JSON and checks the enum names, time strings turned into seconds,
 * progressive-rollout steps and rendered soak stages. It also checks that a written rollout keeps
 * its original time strings and reads back equal, and tests the deploy window against zoned times.
 */
package com.atlassian.deng.spinnaker.commons.sliver

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironmentType
import com.atlassian.deng.spinnaker.commons.micros.MicrosPerimeter
import com.atlassian.deng.spinnaker.commons.templating.primitive.Days
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.ZonedDateTime
import java.util.TimeZone

class ServiceArchetypeDeploymentTest {
    private val objectMapper = jacksonObjectMapper()

    @Test
    fun `a deployment is read from JSON, written back with its time strings, and renders its soak stages`() {
        val deployment = objectMapper.readValue<ServiceArchetypeDeployment>("""{"environmentType": "prod", "perimeters": ["Commercial"],
            "serviceSet": "all", "deployDuring": {"periods": ["09:00 - 12:00"], "days": ["SATURDAY"]}, "soakTime": {"default": "2h"},
            "rollout": {"strategy": "custom", "customOrder": [{"environments": ["prod-east"], "soakTime": "90m"}, {"environments": ["prod-west"]}],
                "progressiveRollout": [{"percent": 10}, {"percent": 50, "minutes": 30}]}}""")

        assertEquals(listOf(MicrosEnvironmentType.prod, listOf(MicrosPerimeter.Commercial), StrategyType.CUSTOM),
            listOf(deployment.environmentType, deployment.perimeters, deployment.rollout.strategy))
        // 90m becomes 5400 seconds, and a custom step without soakTime stays null.
        assertEquals(listOf(5400L, null), deployment.rollout.customOrder?.map { it.soakTime })
        // A step given only percent 10 reads with 10 minutes.
        assertEquals(listOf(ProgressiveStateStep(10, 10), ProgressiveStateStep(50, 30)), deployment.rollout.progressiveRollout)
        // The 2h default gives 7200 seconds, followed by the zero-second no-soak stage.
        assertEquals(listOf(7200L, 0L), deployment.renderSoakStages().map { it.waitTime })

        val written = objectMapper.readTree(objectMapper.writeValueAsString(deployment.rollout))
        assertEquals("custom", written["strategy"].asText())
        // Writing restores "90m" rather than 5400, so the given text survives a round trip.
        assertEquals(listOf("90m", null), written["customOrder"].map { it["soakTime"].textValue() })
        assertEquals(deployment.rollout, objectMapper.readValue<RolloutConfig>(written.toString()))
        assertEquals(SuccessfulDeployment("svc", listOf("prod-east")),
            objectMapper.readValue<SuccessfulDeployment>("""{"serviceName": "svc", "deployedEnvironments": ["prod-east"]}"""))

        val window = deployment.deployDuring!!
        assertEquals(listOf(Days.SATURDAY), window.days)
        val sydney = TimeZone.getTimeZone("Australia/Sydney")
        // 19 December 2026 is a Saturday. In Sydney time, 13:00 falls outside the 09:00 - 12:00
        // period and 10:00 falls inside it.
        assertFalse(window.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-19T13:00:00+11:00[Australia/Sydney]")))
        assertTrue(window.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-19T10:00:00+11:00[Australia/Sydney]")))
        // Without a rollout block, the deployment gets RolloutConfig's defaults.
        assertEquals(RolloutConfig(), objectMapper.readValue<ServiceArchetypeDeployment>("""{"environmentType": "dev", "serviceSet": "all"}""").rollout)
    }
}
