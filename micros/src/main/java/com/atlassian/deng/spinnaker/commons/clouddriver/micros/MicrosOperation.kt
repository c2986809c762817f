package com.atlassian.deng.spinnaker.commons.clouddriver.micros

/**
 * Marks the operation converters of the Micros cloud provider; value is the operation name.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class MicrosOperation(val value: String)
