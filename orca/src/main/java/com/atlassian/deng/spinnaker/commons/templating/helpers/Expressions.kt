/*
 * Builds expression strings that compare a pipeline parameter with a literal.
 */
package com.atlassian.deng.spinnaker.commons.templating.helpers

/**
 * Parenthesised, so that expressions joined by || or && stay one expression.
 */
fun onVariableEqual(name: String, value: String) = "(parameters['$name'] == '$value')"

/**
 * The inverse test, wrapped the same way.
 */
fun onVariableNotEqual(name: String, value: String) = "(parameters['$name'] != '$value')"
