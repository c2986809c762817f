/*
 * Gives any deployment that exposes a SoakTime a way to produce its wait stages. A set default
 * yields one shared soak stage plus a "no soak" stage. Otherwise a set highRisk yields one stage
 * per risk level plus the same "no soak" stage. Each stage carries an enabling expression on the
 * riskLevel variable, so at run time only the stages matching the chosen level take effect. With
 * no soak time, or neither default nor highRisk set, no stages are produced.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

import com.atlassian.deng.spinnaker.commons.templating.helpers.onVariableEqual
import com.atlassian.deng.spinnaker.commons.templating.helpers.onVariableNotEqual
import com.atlassian.deng.spinnaker.commons.templating.primitive.StageEnabled
import com.atlassian.deng.spinnaker.commons.templating.primitive.WaitStage

interface SoakableDeployment {
    val soakTime: SoakTime?

    fun renderSoakStages(): List<WaitStage> {
        // Covers both levels that bypass soaking, so exactly one of them enables this zero-length
        // wait.
        val enabledWhenNoSoak = StageEnabled(expr = "${onVariableEqual("riskLevel", "no-soak")} || " +
                onVariableEqual("riskLevel", "skip-to-prod"))

        val noSoakStage = renderSoakStage(
            riskLevel = "no-soak",
            soakTime = 0L,
            stageEnabled = enabledWhenNoSoak,
            name = "no soak"
        )

        // default wins even when risk-level times are also set.
        return if (soakTime?.default != null) {
            // if there is only one soak time, then use this instead of all risk levels
            listOf(
                renderSoakStage(
                    riskLevel = "default",
                    soakTime = soakTime!!.default,
                    stageEnabled = StageEnabled(
                        expr = "${onVariableNotEqual("riskLevel", "no-soak")} && " +
                                onVariableNotEqual("riskLevel", "skip-to-prod")
                    )
                ),
                noSoakStage
            )
        } else if (soakTime?.highRisk != null) {
            // mapOf keeps insertion order, so stages come out high, medium, low, then "no soak"; a
            // null lowRisk or mediumRisk gives a zero wait.
            mapOf(
                "high-risk" to soakTime!!.highRisk,
                "medium-risk" to soakTime!!.mediumRisk,
                "low-risk" to soakTime!!.lowRisk
            ).map {
                renderSoakStage(
                    riskLevel = it.key,
                    soakTime = it.value,
                    stageEnabled = StageEnabled(expr = onVariableEqual("riskLevel", it.key))
                )
            } + noSoakStage
        } else {
            // Not even the "no soak" stage is added here.
            emptyList()
        }
    }
}
