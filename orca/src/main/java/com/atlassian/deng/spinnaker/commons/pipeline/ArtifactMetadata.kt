/*
 * Maps an artifact's free-form metadata map onto a typed object through Jackson.
 */
package com.atlassian.deng.spinnaker.commons.pipeline

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The metadata of a bound config-registry/object artifact.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ArtifactMetadata(val compliant: Boolean = false) {
    companion object {
        /**
         * Unknown keys are ignored and a missing compliant key leaves it false, so any metadata
         * map converts.
         */
        fun toArtifactMetadata(metadata: Map<String, Any?>, objectMapper: ObjectMapper): ArtifactMetadata =
            objectMapper.convertValue(metadata, ArtifactMetadata::class.java)
    }
}
