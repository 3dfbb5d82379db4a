// Stand-in for the device-management backend, which can't be had here: its protocol on loopback.
package com.cyrolix.lockapp

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

/** Serves the staff accounts it is given (name to password). */
class BackendStub(private val accounts: Map<String, String>) {
    /** Sent at registration and sync; tests change it. */
    @Volatile var config = JSONObject()
    private val tokens = mutableSetOf<String>()
    private val secrets = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    fun start(): String {
        route("/login", 401) { body, _ ->
            val name = body.getString("username")
            if (accounts[name] != body.getString("password")) null
            else mapOf("token" to newKey().also { tokens += it }, "username" to name)
        }
        route("/devices/register", 401) { body, auth ->
            if (auth?.removePrefix("Bearer ") !in tokens) null
            else mapOf("syncSecret" to newKey().also { secrets[body.getString("deviceId")] = it }, "config" to config)
        }
        route("/devices/sync", 403) { body, _ ->
            if (secrets[body.getString("deviceId")] != body.getString("syncSecret")) null else mapOf("config" to config)
        }
        server.start()
        return "http://${server.address.hostString}:${server.address.port}"
    }

    fun stop() = server.stop(0)

    private fun newKey() = UUID.randomUUID().toString()

    private fun route(path: String, refusal: Int, answer: (JSONObject, String?) -> Map<String, Any>?) =
        server.createContext(path) { exchange ->
            val reply = answer(JSONObject(exchange.requestBody.reader().readText()),
                exchange.requestHeaders.getFirst("Authorization"))?.let { JSONObject(it).toString().toByteArray() }
            exchange.sendResponseHeaders(if (reply != null) 200 else refusal, reply?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> reply?.let(out::write) }
        }
}
