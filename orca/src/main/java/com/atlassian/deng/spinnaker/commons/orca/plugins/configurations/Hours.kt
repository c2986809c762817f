/*
 * Supplies the default allowed period, 10:00 to 16:00, used when none are configured.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

object Hours {
    fun workHours(): List<String> {
        return listOf("10:00 - 16:00")
    }
}
