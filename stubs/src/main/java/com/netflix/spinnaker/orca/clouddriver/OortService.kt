/*
 * Stand-in for orca-clouddriver's OortService, which Maven Central does not serve: a retrofit 1
 * interface with only the calls this library makes to clouddriver.
 */
package com.netflix.spinnaker.orca.clouddriver

import retrofit.client.Response
import retrofit.http.GET
import retrofit.http.Path

interface OortService {
    @GET("/applications/{app}/clusters/{account}/{cluster}/{cloudProvider}")
    fun getCluster(
        @Path("app") app: String,
        @Path("account") account: String,
        @Path("cluster") cluster: String,
        @Path("cloudProvider") cloudProvider: String
    ): Response

    @GET("/serverGroups/{account}/{region}/{serverGroupName}")
    fun getServerGroup(
        @Path("account") account: String,
        @Path("region") region: String,
        @Path("serverGroupName") serverGroupName: String
    ): Response
}
