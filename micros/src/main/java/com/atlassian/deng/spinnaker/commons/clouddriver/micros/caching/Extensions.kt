/*
 * Adds Kotlin extension helpers over Spinnaker cache data for Micros: merging items into a
 * writeable cache and judging each entry's age by a lastUpdated epoch-millisecond attribute.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosApplication
import com.fasterxml.jackson.databind.ObjectMapper
import com.netflix.spinnaker.cats.cache.CacheData
import com.netflix.spinnaker.cats.cache.WriteableCache
import com.netflix.spinnaker.cats.provider.ProviderCache
import com.netflix.spinnaker.cats.sql.cache.SqlCache
import java.time.Instant

object Extensions {
    /**
     * A SqlCache gets its five-argument mergeAll with the items copied to a mutable list; any
     * other cache gets the two-argument merge, and a null cache does nothing.
     */
    fun WriteableCache?.mergeAllNoClean(type: String, items: Collection<CacheData>?) =
        this.let {
            when (it) {
                is SqlCache -> it.mergeAll(type, null, items?.toMutableList(), true, false)
                else -> it?.mergeAll(type, items)
            }
        }

    fun CacheData?.lastUpdated(): Long {
        // Missing data or attribute yields 0, the epoch, so such entries count as expired under
        // any realistic TTL.
        return this?.attributes?.get(ATTR_LAST_UPDATED) as Long? ?: 0
    }

    /**
     * maxTtl is in seconds and the comparison is strict: with maxTtl 300 at 12:05:00, an entry
     * updated at 12:00:00 is still live, while one updated at 11:59:59 is expired.
     */
    fun CacheData.isExpired(maxTtl: Long, currentTime: Instant = Instant.now()) =
        Instant.ofEpochMilli(this.lastUpdated()).isBefore(currentTime.minusSeconds(maxTtl))

    fun CacheData.isUpdatedAfter(time: Instant) = Instant.ofEpochMilli(this.lastUpdated()).isAfter(time)

    fun ProviderCache?.getNotExpired(type: String, maxTtl: Long): Collection<CacheData> =
        this?.getAll(type)?.filter { !it.isExpired(maxTtl) } ?: emptyList()

    fun CacheData?.toMicrosApplication(objectMapper: ObjectMapper): MicrosApplication? =
        MicrosApplication.from(this, objectMapper)

    const val ATTR_LAST_UPDATED = "lastUpdated"
}
