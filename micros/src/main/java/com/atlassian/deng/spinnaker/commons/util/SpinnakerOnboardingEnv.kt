package com.atlassian.deng.spinnaker.commons.util

/**
 * The environment services are onboarded to Spinnaker in, as named in config and in Service Central.
 */
typealias SpinnakerOnboardingEnv = String
