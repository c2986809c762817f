/*
 * Resolves onboarded services either from Service Central, backed by an optional named cache, or
 * from a JSON file read once at construction when Service Central is disabled. The fetchEnabled
 * flag, read in init, decides which path each public method takes, and the file map is filled only
 * when that flag is off. A single lookup tries a fresh cache entry, then a live Service Central
 * fetch, then the stale cached entry. A full listing fetches all three service categories, merges
 * each result into the cache, and returns the cache contents if fetching throws.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.isExpired
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardedService
import com.atlassian.deng.spinnaker.commons.servicecentral.SpinnakerServiceCentralClient
import com.atlassian.deng.spinnaker.commons.servicecentral.names
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.netflix.spinnaker.cats.cache.CacheData
import com.netflix.spinnaker.cats.cache.NamedCacheFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.util.ResourceUtils

class MicrosServicesProviderImpl(
  private val config: MicrosConfig,
  private val serviceCentral: SpinnakerServiceCentralClient,
  private val cacheFactory: NamedCacheFactory
) : ServicesProvider {

  /**
   * Unknown JSON properties are ignored, so entries in the onboarding file may carry extra fields
   * without failing the parse.
   */
  private val objectMapper: ObjectMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  /**
   * When caching is disabled this is null, so every cache read below yields null and every cache
   * write is skipped through the safe calls.
   */
  private val cache = if (config.onboardingConfig.cacheEnabled) cacheFactory.getCache(config.onboardingConfig.cacheName) else null

  // in case service central is disabled, read the onboarded services from a file
  private val fallbackOnboardedServices: Map<String, OnboardedService>

  /**
   * Checks whether we should pull / fetch the services if a service is requested.
   * Otherwise the services are read from a config file.
   */
  private fun isFetchEnabled() = fetchEnabled
  /**
   * This delegate is declared above the init block, so it is already set when init calls
   * isFetchEnabled(); declared below init, it would not yet be set at that point.
   */
  private val fetchEnabled by lazy { config.serviceCentral.enabled }

  companion object {
    /**
     * The logger is named after OnboardedService rather than this class, so these messages appear
     * under that category.
     */
    val LOG: Logger = LoggerFactory.getLogger(OnboardedService::class.java)
    const val ONBOARDED_SERVICE_CACHE_TYPE = "onboarded-service";
  }

  init {
    if (isFetchEnabled()) {
      LOG.info("SC client is configured to fetch secrets from '${config.serviceCentral.client.baseUrl}, Onboarding env: ${config.serviceCentral.spinnakerOnboardingEnv}'")
      fallbackOnboardedServices = emptyMap()
    } else {
      LOG.warn("The SC Client is not configured, trying to fallback to onboarded services file...")

      val onboardedServicesFilePath = config.onboardedServicesFilePath
      // A null or empty path leaves the fallback map empty instead of failing startup.
      val onboardedServices = if (onboardedServicesFilePath.isNullOrEmpty()) {
        LOG.error("Onboarded services file path is empty! No onboarded services will be added!")
        emptyList()
      } else {
        LOG.info("Loading onboarded services list from $onboardedServicesFilePath")
        try {
          // Only JSON parse errors are rewrapped; other exceptions, such as a missing file,
          // propagate unchanged out of the constructor.
          objectMapper.readValue(
            ResourceUtils.getURL(onboardedServicesFilePath),
            object: TypeReference<List<OnboardedService>>() {}
          )
        } catch (e: JsonProcessingException) {
          throw IllegalArgumentException(
            "Failed to load onboarded services from file '$onboardedServicesFilePath'",
            e
          )
        }
      }
      // associateBy keeps the last entry for each id, so a size mismatch means a repeated id: ids
      // a, b, a give a map of 2 against a list of 3, and construction throws.
      val uniqueServiceIds = onboardedServices.associateBy { it.serviceId }
      if (uniqueServiceIds.size != onboardedServices.size) {
        throw IllegalArgumentException("onboarded services list must contain unique services!")
      }

      fallbackOnboardedServices = uniqueServiceIds
    }
  }

  /**
   * Returns the cached service if still fresh, otherwise fetches it from Service Central and caches it.
   * Falls back to the stale cached entry if fetching fails.
   */
  override fun getOnboardedService(serviceName: String): OnboardedService? {
    // In file mode the cache and Service Central are never consulted.
    if (!isFetchEnabled()) return fallbackOnboardedServices[serviceName]

    val cachedService = cache?.get(ONBOARDED_SERVICE_CACHE_TYPE, serviceName)
    return try {
      // The order is a fresh cache entry, then a live fetch that is merged into the cache, then
      // the stale entry. For example, if the entry has expired and the fetch returns null, the
      // expired entry is still returned.
      cachedService?.let { getFromCache(it) }
        ?: syncService(serviceName)?.also { updateCache(it) }
        ?: cachedService?.let { OnboardedService.toOnboardedService(it) }
    } catch (e: Throwable) {
      LOG.error("Failed to read onboarded service '$serviceName'", e)
      cachedService?.let { OnboardedService.toOnboardedService(it) }
    }
  }

  override fun getOnboardedServices(): List<OnboardedService> {
    if (!isFetchEnabled()) return fallbackOnboardedServices.values.toList()

    return try {
      val freshServices = fetchOnboardedServices()
      // Fetched services are merged one by one, so cache entries for services no longer listed are
      // left in place.
      freshServices.forEach { updateCache(it) }
      freshServices
    } catch (e: Throwable) {
      LOG.error("Failed to read onboarded services, returning previously cached service list", e)
      getCachedOnboardedServices()
    }
  }

  private fun fetchOnboardedServices(): List<OnboardedService> {
    if (!config.serviceCentral.enabled) {
      LOG.warn("SC not enabled - loaded no services")
      return emptyList()
    }

    // we only support Spinnaker onboarding in a single environment.
    val onboardingEnv = config.serviceCentral.spinnakerOnboardingEnv!!

    // Unlike the two archetype calls below, this call is not guarded, so its failure aborts the
    // whole fetch.
    val allSpinnakerServices = serviceCentral.listAllSpinnakerServices()
    val allArchetypes = try {
      serviceCentral.listAllArchetypes()
    } catch (e: Throwable) {
      // fall back to an empty list so that the other services can still be loaded
      LOG.error("Failed to list archetypes", e)
      emptyList()
    }
    val allArchetypeServices = try {
      serviceCentral.listAllArchetypeServices()
    } catch (e: Throwable) {
      LOG.error("Failed to list services belonging to archetypes", e)
      emptyList()
    }
    // Archetype names are passed to the Micros lookup, so that lookup has the archetype list
    // available when selecting Micros services.
    val services = OnboardedServices(
      with(OnboardedService) { allSpinnakerServices.getOnboardedMicrosServices(onboardingEnv, allArchetypes.names()) },
      with(OnboardedService) { allSpinnakerServices.getOnboardedSpinnakerApps(onboardingEnv) },
      with(OnboardedService) { allSpinnakerServices.getOnboardedArchetypes(onboardingEnv, allArchetypes, allArchetypeServices) }
    )
    LOG.info("Loaded Micros services from SC: ${services.microsServices.joinToString { it.serviceId }}")
    LOG.info("Loaded Spinnaker apps from SC: ${services.spinnakerApplications.joinToString { it.serviceId }}")
    LOG.info("Loaded Archetypes from SC: ${services.archetypes.joinToString { it.serviceId }}")
    // Duplicates are only logged; they still reach the result, where distinctBy keeps one copy of
    // each id.
    services.detectDuplicateServices().forEach {
      LOG.warn(
        "Detected an onboarded Micros service with serviceId '${it.key} which is also registered as a child of: '${it.value}'"
      )
    }

    // The first occurrence of each serviceId wins, in the order Micros services, Spinnaker apps,
    // archetypes.
    return services.allDistinctServices
  }

  /**
   * Always fetch the service from Service Central.
   */
  private fun syncService(serviceName: String): OnboardedService? {
    // Returns null when the attribute, the matching environment or its namespace is missing, or
    // when the call fails. The caller then falls back to the stale cache entry.
    return try {
      // 1. get the Spinnaker attribute for a service
      val attribute = serviceCentral.getAttributeForService(serviceName)
      val environment = attribute?.spinnakerEnvironments?.get(
        // 2. pick the spinnaker environment matching the onboarding env
        config.serviceCentral.spinnakerOnboardingEnv
      )

      // 3. extract namespace from the environment if present
      environment?.namespace?.let {
        // The service is built from the requested name and the namespace of the onboarding
        // environment.
        OnboardedService(serviceName, it)
      }
    } catch (e: Throwable) {
      LOG.error("Failed to read service $serviceName from ServiceCentral", e)
      null
    }
  }

  /**
   * An entry older than onboardingInfoMaxTtlSec is reported as null, which makes
   * getOnboardedService refetch it.
   */
  private fun getFromCache(cacheData: CacheData?): OnboardedService? = cacheData?.let { data ->
    try {
      // a stale cache entry is treated as missing so that it gets refreshed
      if (data.isExpired(config.onboardingConfig.onboardingInfoMaxTtlSec)) null else {
        LOG.debug("Got Micros service's data from cache for ${data.id}")
        OnboardedService.toOnboardedService(data)
      }
    } catch (e: Exception) {
      LOG.warn("Failed to get onboarded service '${data.id}' from cache, evicting...", e)
      // An entry that fails to decode is evicted, so the next lookup fetches it again instead of
      // failing the same way.
      cache?.evict(ONBOARDED_SERVICE_CACHE_TYPE, data.id)
      null
    }
  }

  /**
   * Returns the services currently held in the cache, without contacting Service Central.
   */
  override fun getCachedOnboardedServices(): List<OnboardedService> {
    if (!isFetchEnabled()) return fallbackOnboardedServices.values.toList()

    // If several entries share an id, only the first returned by getAll is kept.
    val decodedCache = cache?.getAll(ONBOARDED_SERVICE_CACHE_TYPE)?.groupBy { it.id }?.mapValues { it.value.first() }
      ?: emptyMap()

    // Entries that decode to null are dropped from the list.
    return decodedCache.mapNotNull { OnboardedService.toOnboardedService(it.value) }
  }

  private fun updateCache(onboardedService: OnboardedService) {
    cache?.merge(ONBOARDED_SERVICE_CACHE_TYPE, onboardedService.toCacheData())
  }

  /**
   * Groups the services fetched per category and works out which ids also appear as children of
   * Spinnaker apps or archetypes.
   */
  data class OnboardedServices(
    val microsServices: List<OnboardedService> = emptyList(),
    val spinnakerApplications: List<OnboardedService> = emptyList(),
    val archetypes: List<OnboardedService> = emptyList()
  ) {

    private val childrenToParentMap: Map<String, List<OnboardedService>>

    private val allServicesAndChildren: List<String>

    val allDistinctServices = listOf(microsServices, spinnakerApplications, archetypes).flatten()
      .distinctBy { it.serviceId }

    init {
      // Each child id of an app or archetype is paired with its parent. Micros services contribute
      // no children.
      val childrenToParents: List<Pair<String, OnboardedService>> = (spinnakerApplications + archetypes)
        .flatMap { service -> service.childrenServices.map {
          it to service
        }}

      // Key is child, value is list of parents 
      childrenToParentMap = childrenToParents.groupBy { it.first }.mapValues { entry -> entry.value.map { it.second } }

      // Repeats are kept on purpose, so that counting occurrences of each id reveals overlaps.
      allServicesAndChildren = listOf(microsServices, spinnakerApplications, archetypes)
        .flatten()
        .map { it.serviceId } +
        listOf(spinnakerApplications, archetypes)
          .flatten()
          .flatMap { it.childrenServices }
    }

    /**
     * Reports ids that occur more than once and are also someone's child, mapped to their parents.
     * For example, Micros service x plus app A with child x gives {x: [A]}. An id repeated only
     * among top-level services, with no parent, is filtered out.
     */
    fun detectDuplicateServices(): Map<String, List<OnboardedService>> {
      return allServicesAndChildren.groupBy { it }.filter { it.value.size > 1 }
        .filterKeys { childrenToParentMap.keys.contains(it) }
        .map { it.key to childrenToParentMap[it.key]!! }
        .toMap()
    }

  }

}
