/*
 * Pairs a service with one attribute's decoded value.
 */
package com.atlassian.deng.spinnaker.commons.servicecentral

/**
 * One service's value of a Service Central attribute.
 */
data class ServiceCentralEntry<T>(val service: ServiceCentralService, val value: T)

/**
 * Only the name is decoded.
 */
data class ServiceCentralService(val name: String)
