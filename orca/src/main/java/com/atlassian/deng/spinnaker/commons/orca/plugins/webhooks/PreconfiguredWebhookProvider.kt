/*
 * Declares a Spinnaker plugin extension point whose implementations each supply one preconfigured
 * webhook definition.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.webhooks

import com.netflix.spinnaker.kork.annotations.Beta
import com.netflix.spinnaker.kork.plugins.api.internal.SpinnakerExtensionPoint
import com.netflix.spinnaker.orca.webhook.config.WebhookProperties

/**
 * Extension point that supplies a preconfigured webhook definition.
 */
@Beta
interface PreconfiguredWebhookProvider : SpinnakerExtensionPoint {
  /**
   * Returns a non-null definition typed as Orca's preconfigured webhook properties.
   */
  fun webhookConfiguration(): WebhookProperties.PreconfiguredWebhook
}
