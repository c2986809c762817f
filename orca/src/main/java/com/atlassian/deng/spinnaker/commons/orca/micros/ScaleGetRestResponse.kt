/*
 * Holds Jackson-deserialized worker groups keyed by name, each with capacity bounds and its
 * instances, and fetches the WebServer group or fails when it is absent.
 */
package com.atlassian.deng.spinnaker.commons.orca.micros

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

data class ScaleGetRestResponse(
    val groups: Map<String, WorkerGroupScaleSize>
) {
    companion object {
        const val WebServer = "WebServer"

        /**
         * Unknown JSON fields are skipped when reading, and null fields are left out when writing.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        data class WorkerGroupScaleSize(
            @JsonProperty("DesiredCapacity") val desiredCapacity: Int,
            @JsonProperty("Instances") val instances: List<Instance>,
            @JsonProperty("MaxSize") val maxSize: Int,
            @JsonProperty("MinSize") val minSize: Int
        ) {
            /**
             * The bounds are inclusive, so MinSize 2 and MaxSize 5 give 2..5; if MinSize exceeds
             * MaxSize, the range is empty.
             */
            val sizeRange: IntRange = minSize..maxSize
            fun currentSize() = instances.size
            /**
             * Counts only instances whose strings match both values exactly, with case mattering,
             * so a Healthy instance in any other lifecycle state is excluded.
             */
            fun currentHealthyInServiceSize() = instances.filter { it.healthStatus == "Healthy" && it.lifecycleState == "InService" }.size
        }

        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        data class Instance(
            @JsonProperty("InstanceId") val instanceId: String,
            @JsonProperty("AvailabilityZone") val availabilityZone: String,
            @JsonProperty("InstanceType") val instanceType: String,
            @JsonProperty("LifecycleState") val lifecycleState: String,
            @JsonProperty("HealthStatus") val healthStatus: String,
            @JsonProperty("ProtectedFromScaleIn") val protectedFromScaleIn: Boolean
        )
    }

    @Throws(Exception::class)
    fun webServer() =
        groups[WebServer] ?: throw Exception("Could not find any $WebServer instances")

    /**
     * Discards the group; its only effect is to throw when the WebServer entry is missing.
     */
    @Throws(Exception::class)
    fun sanityCheck() {
        webServer()
    }
}
