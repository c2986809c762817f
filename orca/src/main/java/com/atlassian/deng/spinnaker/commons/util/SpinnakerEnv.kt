/*
 * Lists known Spinnaker installations and builds links to an execution's page in their UI.
 */
package com.atlassian.deng.spinnaker.commons.util

/**
 * A Spinnaker installation and the base URL of its UI.
 */
enum class SpinnakerEnv(val uiBaseUrl: String) {
    SPINNAKER_PROD_EAST("https://spinnaker.prod-east.internal");

    fun generatePipelineUrl(application: String, executionId: String) =
        "$uiBaseUrl/#/applications/$application/executions/details/$executionId"
}
