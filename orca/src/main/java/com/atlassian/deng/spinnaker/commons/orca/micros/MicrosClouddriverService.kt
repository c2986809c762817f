/*
 * Declares a Retrofit client for Clouddriver endpoints covering a cluster's current server group,
 * a server group's deploy events, async deployment status, the full application list and image
 * details. Each method makes one HTTP call, with the URL built from its path and query
 * annotations.
 */
package com.atlassian.deng.spinnaker.commons.orca.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosAsyncDeployEventsResult
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosDeployEvent
import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.GET
import retrofit.http.POST
import retrofit.http.Path
import retrofit.http.Query

interface MicrosClouddriverService {

    /**
     * Kotlin defaults fill account, cluster (same as app), provider, target and onlyEnabled, so
     * callers pass only app and region, which fills the scope segment; the raw Response is left
     * for the caller to parse.
     */
    @GET("/applications/{app}/clusters/{account}/{cluster}/{cloudProvider}/{scope}/serverGroups/target/{target}")
    fun getStableServerGroup(
        @Path("app") app: String,
        @Path("scope") region: String,
        @Path("account") account: String = "production-micros",
        @Path("cluster") cluster: String = app,
        @Path("cloudProvider") cloudProvider: String = "micros",
        @Path("target") target: String = "CURRENT",
        @Query("onlyEnabled") onlyEnabled: Boolean = true
    ): Response


    /**
     * When afterEvent is null, Retrofit leaves that query parameter off.
     */
    @GET("/applications/{app}/serverGroups/{account}/{serverGroupName}/events")
    fun deploymentEvents(
        @Path("app") app: String, @Path("account") account: String,
        @Path("serverGroupName") serverGroupName: String, @Query("region") region: String, @Query("afterEvent") afterEvent: String? = null
    ): List<MicrosDeployEvent>

    /**
     * The pipeline context goes as the POST body; serviceId fills the app segment.
     */
    @POST("/applications/{app}/deployments_async/{env}/status/{operationId}")
    fun asyncDeploymentEvents(@Path("app") serviceId: String,
                              @Path("env") env: String,
                              @Path("operationId") operationId: String,
                              @Body pipelineContext: PipelineExecutionContext): MicrosAsyncDeployEventsResult

    /**
     * restricted=false is fixed in the path.
     */
    @GET("/applications?restricted=false")
    fun getAllApplicationsUnrestricted(): List<ClouddriverApplication>

    /**
     * Results come back as loosely typed maps.
     */
    @GET("/micros/images/{account}/{region}/{imageId}")
    fun getObjectFromImageId(
        @Path("account") account: String,
        @Path("region") region: String,
        @Path("imageId") imageId: String
    ): List<Map<String, Any>>
}
