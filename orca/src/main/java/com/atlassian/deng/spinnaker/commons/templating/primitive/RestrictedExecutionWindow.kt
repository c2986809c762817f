package com.atlassian.deng.spinnaker.commons.templating.primitive

/**
 * An orca restricted execution window: the allowed periods and the allowed days as DAY_OF_WEEK values.
 */
data class RestrictedExecutionWindow(
    val whitelist: List<Whitelist> = emptyList(),
    val days: List<Int> = emptyList()
)
