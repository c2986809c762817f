/*
 * Tests two JSON comparators: AttributeIgnoringComparator with JSONAssert's lenient mode and one
 * ignored key, and NumericComparableComparator used through Jackson's JsonNode.equals.
 */
package com.atlassian.deng.spinnaker.commons.orca.comparators

import com.atlassian.deng.spinnaker.commons.orca.objectMapper
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.skyscreamer.jsonassert.JSONCompare
import org.skyscreamer.jsonassert.JSONCompareMode

class ComparatorsTest {
    private val comparator = AttributeIgnoringComparator(JSONCompareMode.LENIENT, setOf("updateTs"))

    private fun matches(expected: String, actual: String) = JSONCompare.compareJSON(expected, actual, comparator).passed()

    @Test
    fun `ignored attributes are not compared at any depth`() {
        // updateTs is skipped both at the top level and inside b.
        assertTrue(matches("""{"a": 1, "updateTs": 1, "b": {"updateTs": 2}}""", """{"a": 1, "updateTs": 9, "b": {"updateTs": 3}}"""))
        // An ignored key that is missing from the actual JSON still passes.
        assertTrue(matches("""{"a": 1, "updateTs": 1}""", """{"a": 1}"""))
        // A missing key that is not ignored fails, and so does a differing nested value.
        assertFalse(matches("""{"a": 1, "c": 1}""", """{"a": 1}"""))
        assertFalse(matches("""{"b": {"c": 1}}""", """{"b": {"c": 2}}"""))
    }

    @Test
    fun `numbers of different types compare by value`() {
        val comparator = NumericComparableComparator()
        // 1 and 1.0 are equal by value even though Jackson reads them as int and double nodes;
        // non-numeric elements still compare normally.
        assertTrue(objectMapper.readTree("""{"a": [1, "x"]}""").equals(comparator, objectMapper.readTree("""{"a": [1.0, "x"]}""")))
        assertFalse(objectMapper.readTree("""{"a": 1}""").equals(comparator, objectMapper.readTree("""{"a": 1.5}""")))
    }
}
