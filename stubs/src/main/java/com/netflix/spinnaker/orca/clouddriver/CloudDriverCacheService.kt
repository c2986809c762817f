/*
 * Stand-in for orca-clouddriver's CloudDriverCacheService, which Maven Central does not serve:
 * only the forced cache refresh this library asks clouddriver for.
 */
package com.netflix.spinnaker.orca.clouddriver

import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.POST
import retrofit.http.Path

interface CloudDriverCacheService {
    @POST("/cache/{cloudProvider}/{type}")
    fun forceCacheUpdate(
        @Path("cloudProvider") cloudProvider: String,
        @Path("type") type: String,
        @Body data: Map<String, *>
    ): Response
}
