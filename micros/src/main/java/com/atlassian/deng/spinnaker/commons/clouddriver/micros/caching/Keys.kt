/*
 * Builds an application's cache key by joining micros, the applications namespace and the
 * lowercased name with colons.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching

import com.netflix.spinnaker.clouddriver.core.provider.agent.Namespace

object Keys {
    @Suppress("unused")
    fun getApplicationKey(application: String) = "micros:${Namespace.APPLICATIONS}:${application.toLowerCase()}"
}
