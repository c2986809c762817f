/*
 * Tests Jackson nodes for equality only: returns 0 when nodes are equal or numerically equal as
 * doubles, otherwise 1.
 */
package com.atlassian.deng.spinnaker.commons.orca.comparators

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.NumericNode

/**
 * To compare [NumericNode]
 */
class NumericComparableComparator : Comparator<JsonNode> {
    override fun compare(o1: JsonNode?, o2: JsonNode?): Int {
        if (o1 == o2) return 0
        if (o1 is NumericNode && o2 is NumericNode) {
            val d1 = o1.asDouble()
            val d2 = o2.asDouble()
            if (d1 == d2) {
                return 0
            }
        }
        // Example: IntNode 1 and DoubleNode 1.0 give 0, while unequal values give 1 in either
        // order.
        return 1
    }

}
