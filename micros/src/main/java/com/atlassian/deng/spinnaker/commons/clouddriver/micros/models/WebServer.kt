package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

/**
 * A Micros web server: its auto scaling group, the group's sizing and its instances.
 */
data class WebServer(

        val autoScalingGroupName: String,

        val autoScalingGroupARN: String,

        val minSize: Int,

        val maxSize: Int,

        val desiredCapacity: Int,

        val instances: List<ComputeInstance>
)
