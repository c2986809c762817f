/*
 * Stand-in for orca-webhook's WebhookProperties, which Maven Central does not serve: the
 * preconfigured webhook type that a plugin hands to orca.
 */
package com.netflix.spinnaker.orca.webhook.config

class WebhookProperties {
    /**
     * This class is empty here, while orca-webhook's carries fields such as label, description and
     * type.
     */
    open class PreconfiguredWebhook
}
