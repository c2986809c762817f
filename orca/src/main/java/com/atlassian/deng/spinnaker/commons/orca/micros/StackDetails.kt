package com.atlassian.deng.spinnaker.commons.orca.micros

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Represents a reference to a micros stack
 * @param deploymentId the ID of the deployment
 * @param id The deployment ID with some extra metadata.
 * @param uri A URI of the environment without trailer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class StackDetails(
    val deploymentId: String,
    val id: String,
    val uri: String,
    val segment: String?,
    val traffic: Int?
)
