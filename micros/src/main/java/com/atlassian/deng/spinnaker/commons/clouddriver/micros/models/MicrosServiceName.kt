/*
 * Wraps a service name that serializes to and from a bare JSON string.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * The name of a Micros service; in JSON a plain string.
 */
data class MicrosServiceName @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val name: String
) {
    /**
     * String templates show the bare name, not the data class form.
     */
    override fun toString() = name
}
