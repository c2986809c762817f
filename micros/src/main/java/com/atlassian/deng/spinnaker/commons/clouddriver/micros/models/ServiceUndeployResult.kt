/*
 * An empty result type for an undeploy operation, carrying no data.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

class ServiceUndeployResult
