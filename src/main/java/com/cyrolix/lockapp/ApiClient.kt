/*
 * Calls the backend through post, which on the IO dispatcher sends the pairs as one flat JSON
 * object of strings, adds a bearer Authorization header only when a token is given, and parses the
 * reply body as a JSON object. login reads token and username from its reply. registerDevice needs
 * the staff token, while syncDevice proves the device by its sync secret instead. Both map their
 * reply through registration. baseUrl is read on every call, so changing it redirects later
 * requests.
 */
package com.cyrolix.lockapp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class LoginResult(val token: String, val username: String)

data class DeviceRegistration(val syncSecret: String?, val config: JSONObject?)

/** The backend's client: JSON bodies by POST; an answer other than 2xx throws IOException. */
object ApiClient {
    var baseUrl = "http://localhost:8080"

    suspend fun login(username: String, password: String) =
        post("/login", null, "username" to username, "password" to password)
            .let { LoginResult(it.getString("token"), it.getString("username")) }

    suspend fun registerDevice(token: String, deviceId: String, fcmToken: String) =
        post("/devices/register", token, "deviceId" to deviceId, "fcmToken" to fcmToken)
            .let(::registration)

    suspend fun syncDevice(deviceId: String, syncSecret: String) =
        post("/devices/sync", null, "deviceId" to deviceId, "syncSecret" to syncSecret)
            .let(::registration)

    /**
     * A missing syncSecret, or a config that is absent or not an object, gives null in the result.
     */
    private fun registration(json: JSONObject) =
        DeviceRegistration(json.optString("syncSecret", null), json.optJSONObject("config"))

    private suspend fun post(path: String, token: String?, vararg body: Pair<String, String>) = withContext(IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(JSONObject(mapOf(*body)).toString().toByteArray()) }
        if (connection.responseCode !in 200..299) throw IOException("$path: ${connection.responseCode}")
        JSONObject(connection.inputStream.reader().use { it.readText() })
    }
}
