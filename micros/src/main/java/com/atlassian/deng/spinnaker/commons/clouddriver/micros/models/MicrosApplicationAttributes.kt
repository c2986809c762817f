package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

/**
 * The attributes of a cached MicrosApplication; the keys are the ones OnboardedService.fromData reads.
 */
data class MicrosApplicationAttributes(
    val configRegistryNamespace: String,
    val type: MicrosApplicationType,
    val services: String
)
