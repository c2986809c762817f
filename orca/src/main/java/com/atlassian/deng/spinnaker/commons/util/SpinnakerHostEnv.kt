package com.atlassian.deng.spinnaker.commons.util

/**
 * The Spinnaker installation this service runs in.
 */
data class SpinnakerHostEnv(val env: SpinnakerEnv)
