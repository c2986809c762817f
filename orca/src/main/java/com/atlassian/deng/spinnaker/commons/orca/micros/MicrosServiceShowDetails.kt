package com.atlassian.deng.spinnaker.commons.orca.micros

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Contains details of a particular micros service
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class MicrosServiceShowDetails(
    val environments: Map<String, ServiceEnvironmentDetails>,
    val service: ServiceDetails,
    val stacks: Map<String, List<StackDetails>>
)
