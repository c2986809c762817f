/*
 * Submits lambdas to an executor and later gathers their results in list order.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.util

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

object ConcurrentUtil {

    fun <T> ExecutorService.async(callable: () -> T): Future<T> {
        return submit(Callable { callable() })
    }

    fun <T> List<Future<T>>.getNotNull(): List<T> {
        return mapNotNull {
            // Blocks on each future; null results are dropped.
            it.get()
        }
    }

}
