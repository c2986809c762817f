/*
 * Registers Micros as a Spring-managed Spinnaker cloud provider whose operations are marked with
 * the MicrosOperation annotation.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.netflix.spinnaker.clouddriver.core.CloudProvider
import org.springframework.stereotype.Component

/**
 * Matches the provider prefix that MicrosKeyParser hardcodes as a literal.
 */
const val MICROS_CLOUD_PROVIDER_ID: String = "micros"

@Component
class MicrosCloudProvider : CloudProvider {
    override fun getId() = MICROS_CLOUD_PROVIDER_ID

    override fun getDisplayName() = "Micros"

    override fun getOperationAnnotationType() = MicrosOperation::class.java
}
