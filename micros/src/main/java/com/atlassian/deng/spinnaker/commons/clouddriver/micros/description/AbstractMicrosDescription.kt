/*
 * An empty base type that ties micros descriptions to clouddriver's OperationDescription
 * interface.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.description

import com.netflix.spinnaker.clouddriver.orchestration.OperationDescription

abstract class AbstractMicrosDescription : OperationDescription {
}
