/*
 * Lists the service kinds, which Jackson reads and writes as their lowercase value string.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonValue

enum class ServiceType(
    @get:JsonValue
    val value: String
) {
    MICRO("micro"),
    STATIC("static"),
    /**
     * Jackson maps unrecognised strings to UNKNOWN only when its
     * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE feature is enabled.
     */
    @JsonEnumDefaultValue
    UNKNOWN("unknown")
}
