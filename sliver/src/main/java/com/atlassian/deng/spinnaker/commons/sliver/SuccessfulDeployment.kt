/*
 * Pairs a service name with the environments it was deployed to.
 */
package com.atlassian.deng.spinnaker.commons.sliver

/**
 * Generated equality and hashCode compare both fields.
 */
data class SuccessfulDeployment(val serviceName: String,
                                val deployedEnvironments: List<String>)
