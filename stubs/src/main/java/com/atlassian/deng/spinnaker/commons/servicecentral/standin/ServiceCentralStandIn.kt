/*
 * Stand-in for Service Central, a server that can't be had here: a JDK HttpServer on a loopback
 * port, holding attribute values per service, loaded from a JSON file
 * ({"<attribute>": {"<service>": <value>}}) or put by a test. It answers
 *   GET /attributes/<attribute>            all entries of that attribute
 *   GET /attributes/<attribute>/<service>  one entry, or 404
 * each entry written as {"service": {"name": "<service>"}, "value": <value>}.
 */
package com.atlassian.deng.spinnaker.commons.servicecentral.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class ServiceCentralStandIn(port: Int = 0, dataFile: File? = null) {
    private val objectMapper = jacksonObjectMapper()
    private val attributes = ConcurrentHashMap<String, MutableMap<String, JsonNode>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        dataFile?.let { file ->
            objectMapper.readValue<Map<String, Map<String, JsonNode>>>(file).forEach { (attribute, values) ->
                values.forEach { (service, value) -> put(attribute, service, value) }
            }
        }
        server.createContext("/attributes/") { exchange -> exchange.use { answer(it) } }
    }

    fun put(attribute: String, service: String, value: Any) {
        attributes.getOrPut(attribute) { ConcurrentHashMap() }[service] = objectMapper.valueToTree(value)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/attributes/").split("/")
        val values = attributes[path[0]].orEmpty()
        val body: Any? = when {
            exchange.requestMethod != "GET" -> null
            path.size == 1 -> values.map { entry(it.key, it.value) }
            path.size == 2 -> values[path[1]]?.let { entry(path[1], it) }
            else -> null
        }
        val bytes = body?.let { objectMapper.writeValueAsBytes(it) } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun entry(service: String, value: JsonNode) = mapOf("service" to mapOf("name" to service), "value" to value)
}

/**
 * Starts the stand-in: `<port> [<data file>]`.
 */
fun main(args: Array<String>) {
    val standIn = ServiceCentralStandIn(args[0].toInt(), args.getOrNull(1)?.let { File(it) }).start()
    println("Service Central stand-in listening on ${standIn.baseUrl}")
}
