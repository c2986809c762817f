package com.atlassian.deng.spinnaker.commons.artifact

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A release as Spinnaker receives it; archetypeDescriptor is the descriptor as given in the release.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SpinnakerRelease(val archetypeDescriptor: Map<String, Any?>? = null)
