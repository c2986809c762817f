/*
 * Defines how onboarded services are supplied, both as a full list and by id.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardedService

interface MicrosServicesProvider {
  val onboardedServices: List<OnboardedService>
  /**
   * The result is nullable, so callers must handle the case where no service is returned.
   */
  fun getOnboardedService(serviceId: String): OnboardedService?
}
