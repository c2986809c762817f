package com.atlassian.deng.spinnaker.commons.templating.primitive

/**
 * The expression that enables a stage.
 */
data class StageEnabled(val expr: String)
