/*
 * Declares how onboarded services are found: one by name, which may be null, or all of them,
 * either directly or through a separate cached listing.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardedService

interface ServicesProvider {
    fun getOnboardedService(serviceName: String): OnboardedService?
    fun getOnboardedServices(): List<OnboardedService>
    fun getCachedOnboardedServices(): List<OnboardedService>
}
