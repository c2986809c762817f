package com.atlassian.deng.spinnaker.commons.orca.micros

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * The details of a particular micros service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ServiceDetails(
    val owner: String,
    val ssamUrl: String,
    val name: String
)
