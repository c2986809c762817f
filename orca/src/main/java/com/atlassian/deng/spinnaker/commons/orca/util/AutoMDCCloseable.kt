/*
 * Puts several MDC entries at once and removes them all when the block ends, whether normally or
 * by exception, then returns the block's result.
 */
package com.atlassian.deng.spinnaker.commons.orca.util

import java.io.Closeable
import org.slf4j.MDC
import org.slf4j.MDC.MDCCloseable
import kotlin.Pair

class AutoMDCCloseable(private val keys: List<MDCCloseable>) : Closeable {
    override fun close() {
        keys.forEach { it.close() }
    }

    companion object {
        fun <T> useMDC(vararg keys: Pair<String, String>, block: () -> T): T {
            return AutoMDCCloseable(keys.map { MDC.putCloseable(it.first, it.second) }).use {
                block.invoke()
            }
        }
    }
}
