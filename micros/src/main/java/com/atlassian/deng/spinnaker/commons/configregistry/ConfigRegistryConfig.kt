/*
 * A config class with no properties, created with its no-argument constructor.
 */
package com.atlassian.deng.spinnaker.commons.configregistry

class ConfigRegistryConfig
