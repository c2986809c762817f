/*
 * Provides shared fixtures for the orca tests: a Kotlin-aware ObjectMapper, a retrofit Client that
 * serves canned JSON and records requests, a reflective proxy for interfaces, and builders for
 * pipeline executions and their stages. Tests create retrofit services with
 * FakeClouddriver.service, fill answers before calling them, and inspect requests afterwards.
 */
package com.atlassian.deng.spinnaker.commons.orca

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionType
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import com.netflix.spinnaker.orca.pipeline.model.DefaultTrigger
import com.netflix.spinnaker.orca.pipeline.model.PipelineExecutionImpl
import com.netflix.spinnaker.orca.pipeline.model.StageExecutionImpl
import retrofit.RestAdapter
import retrofit.client.Client
import retrofit.client.Request
import retrofit.client.Response
import retrofit.converter.JacksonConverter
import retrofit.mime.TypedByteArray
import java.lang.reflect.Proxy

val objectMapper = jacksonObjectMapper()

/**
 * Stands in for clouddriver over retrofit: answers each request path (with its query) from answers, else 404.
 */
class FakeClouddriver : Client {
    val requests = mutableListOf<Request>()
    val answers = mutableMapOf<String, Any>()

    override fun execute(request: Request): Response {
        requests += request
        // Keys are the URL with the endpoint stripped, so a key must include the query string
        // exactly as retrofit writes it.
        val answer = answers[request.url.removePrefix(URL)]
            ?: return Response(request.url, 404, "Not Found", emptyList(), null)
        // Answers are written with the same mapper the converter reads with, so any object can be
        // read into the service's return type.
        return Response(request.url, 200, "OK", emptyList(), TypedByteArray("application/json", objectMapper.writeValueAsBytes(answer)))
    }

    fun <T> service(type: Class<T>): T =
        RestAdapter.Builder().setEndpoint(URL).setClient(this).setConverter(JacksonConverter(objectMapper)).build().create(type)

    companion object {
        const val URL = "http://clouddriver"
    }
}

/**
 * Stands in for a host program's interface, answering the named methods only.
 */
inline fun <reified T> fake(vararg answers: Pair<String, (Array<Any?>) -> Any?>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        answers.toMap()[method.name]?.invoke(args ?: emptyArray()) ?: throw UnsupportedOperationException(method.name)
    } as T

/**
 * Defaults give application app, id exec-1, config-1 and a manual trigger by user-1, which are the
 * values tests compare against.
 */
fun execution(application: String = "app", id: String = "exec-1", buildTime: Long = 0) =
    PipelineExecutionImpl(ExecutionType.PIPELINE, id, application).apply {
        pipelineConfigId = "config-1"
        this.buildTime = buildTime
        trigger = DefaultTrigger("manual", null, "user-1")
    }

/**
 * Adds the stage to the execution's stages in call order, with refId "ref-" plus the type. The
 * context is copied into a mutable map so tests can change it later.
 */
fun PipelineExecutionImpl.stage(type: String, context: Map<String, Any?> = emptyMap()): StageExecution =
    StageExecutionImpl(this, type, context.toMutableMap()).also { it.refId = "ref-$type"; stages.add(it) }
