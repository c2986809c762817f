package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosOnboardedService

interface MicrosServicesProvider {
  val onboardedServices: List<MicrosOnboardedService>
  /**
   * Returns null when no onboarded service has this id.
   */
  fun getOnboardedService(serviceId: String): MicrosOnboardedService?
}
