/*
 * Compares JSON with JSONAssert while skipping chosen keys in every expected object, at any
 * nesting depth.
 */
package com.atlassian.deng.spinnaker.commons.orca.comparators

import org.json.JSONObject
import org.skyscreamer.jsonassert.Customization
import org.skyscreamer.jsonassert.JSONCompareMode
import org.skyscreamer.jsonassert.JSONCompareResult
import org.skyscreamer.jsonassert.comparator.CustomComparator
import org.skyscreamer.jsonassert.comparator.JSONCompareUtil

/**
 * Construct with a set of json attributes you want to ignore
 *
 * @param attributesToIgnore JSON Keys in objects to ignore
 */
class AttributeIgnoringComparator(mode: JSONCompareMode,
                                  private val attributesToIgnore: Set<String>,
                                  vararg customizations: Customization) : CustomComparator(mode, *customizations) {

    override fun checkJsonObjectKeysExpectedInActual(prefix: String?, expected: JSONObject, actual: JSONObject, result: JSONCompareResult) {
        val expectedKeys = JSONCompareUtil.getKeys(expected)
        // Removing ignored keys here means they are neither compared nor reported missing,
        // whatever actual holds for them.
        expectedKeys.removeAll(attributesToIgnore)
        expectedKeys.forEach { key ->
            val expectedValue = expected[key]
            if (actual.has(key)) {
                val actualValue = actual[key]

                // compareValues recurses into nested objects through this override, so ignored
                // keys are skipped at every level; the qualified path names the key in failures.
                compareValues(JSONCompareUtil.qualify(prefix, key), expectedValue, actualValue, result)
            } else {
                // Absent keys are recorded in the result rather than thrown.
                result.missing(prefix, key)
            }
        }
    }
}
