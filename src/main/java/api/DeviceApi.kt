/*
 * Calls a remote pods HTTP API for widgets and keeps the session id in SessionStore.
 * loadSessionCookie reads a JSON cookie list from the widget's SharedPreferences and saves or
 * clears the sessionid value, and get and patch refuse to run until hasSession finds one. Each
 * public call builds a URL from baseUrl and passes it to get or patch, which do blocking I/O on
 * Dispatchers.IO and post the raw body back on Dispatchers.Main. The callers then require a
 * "status" of "success" and decode "result" with kotlinx.serialization, so every outcome, parse
 * errors included, reaches the completion as a Result.
 */
package api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.widgets.model.AcState
import app.widgets.model.AcStateProperty
import app.widgets.model.Cookie
import app.widgets.model.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

object DeviceApi {
    /**
     * The pods API's address; the setting nortano.api.baseUrl, when given, takes its place.
     */
    private fun baseUrl(): String = System.getProperty("nortano.api.baseUrl", "https://home.example/api/v2")

    /**
     * With no session, completion runs synchronously on the caller's thread; otherwise it runs
     * later on the main thread. The url must already carry a query string, because the widget flag
     * is appended with '&'.
     */
    private fun get(context: Context, url: String, completion: (Result<String>) -> Unit) {
        if (!hasSession(context)) {
            completion(Result.failure(Exception("Session ID Token missing")))
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // For example, ".../pods/abc?fields=id" becomes
                // ".../pods/abc?fields=id&fromWidget=true".
                val requestUrl = URL("$url&fromWidget=true")
                Log.d("🤖DeviceAPI🤖", "get url: $requestUrl")
                val connection = requestUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Cookie", "sessionid=${sessionId(context)}")
                // getInputStream throws for 4xx and 5xx replies, so those reach the catch block as
                // failures.
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                // Each launch uses a fresh, unscoped CoroutineScope, so nothing cancels a pending
                // completion once the request has started.
                CoroutineScope(Dispatchers.Main).launch {
                    Log.d("🤖DeviceAPI🤖", "get response")
                    completion(Result.success(responseBody))
                }
            } catch (e: Exception) {
                CoroutineScope(Dispatchers.Main).launch {
                    Log.d("🤖DeviceAPI🤖", "get error")
                    completion(Result.failure(e))
                }
            }
        }
    }

    /**
     * Unlike get, the widget flag travels in the JSON body, and it is written into the caller's
     * own JSONObject. With no session, failure is reported synchronously.
     */
    private fun patch(context: Context, url: String, parameters: JSONObject, completion: (Result<String>) -> Unit) {
        if (!hasSession(context)) {
            completion(Result.failure(Exception("Session ID Token missing")))
            return
        }

        parameters.put("fromWidget", true)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val requestUrl = URL(url)
                val connection = requestUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "PATCH"

                connection.setRequestProperty("Content-Type", "application/json; utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cookie", "sessionid=${sessionId(context)}")

                // doOutput must be set before outputStream is requested, and the body stream is
                // closed before inputStream is read.
                connection.doOutput = true

                connection.outputStream.use { os: OutputStream ->
                    val input = parameters.toString().toByteArray(Charsets.UTF_8)
                    os.write(input, 0, input.size)
                }

                // As in get, an error status makes this read throw, so the catch block turns it
                // into a failure.
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                CoroutineScope(Dispatchers.Main).launch {
                    Log.d("🤖DeviceAPI🤖", "patch response")
                    Log.d("🤖DeviceAPI🤖", responseBody)
                    completion(Result.success(responseBody))
                }
            } catch (e: Exception) {
                CoroutineScope(Dispatchers.Main).launch {
                    Log.e("🤖DeviceAPI🤖", "patch error")
                    Log.e("🤖DeviceAPI🤖", e.toString())
                    Log.e("🤖DeviceAPI🤖", e.stackTraceToString())
                    completion(Result.failure(e))
                }
            }
        }
    }

    /**
     * Sends {"newValue": newValue, "fromWidget": true} to a URL whose last segment comes from
     * property.apiName(). On success it decodes only result.acState into AcState.
     */
    fun setProperty(
        context: Context,
        deviceId: String,
        property: AcStateProperty,
        newValue: Any,
        completion: (Result<AcState>) -> Unit
    ) {
        val parameters = JSONObject()
        // JSONObject.put stores newValue as given, so it should be a value JSON can hold, such as
        // a Boolean, Number or String.
        parameters.put("newValue", newValue)

        val url = "${baseUrl()}/pods/$deviceId/acStates/${property.apiName()}"

        patch(context, url, parameters) { result ->
            result.onSuccess { responseBody ->
                try {
                    val responseJson = JSONObject(responseBody)
                    val status = responseJson.optString("status")

                    // optString returns "" for a missing status, so a reply without one is also
                    // treated as failure.
                    if (status == "success") {
                        // getJSONObject throws JSONException when "result" or "acState" is absent;
                        // the catch below reports that as a failure.
                        val resultJson = responseJson.getJSONObject("result")
                        val acState = resultJson.getJSONObject("acState")
                        Log.d("🤖DeviceAPI🤖", "ac state: $acState")

                        val jsonData = acState.toString()
                        // Unknown keys are ignored so that extra server fields do not fail the
                        // decode.
                        val json = Json {
                            ignoreUnknownKeys = true
                        }
                        val data = json.decodeFromString<AcState>(jsonData)
                        Log.d("🤖DeviceAPI🤖", "ac state: $data")

                        completion(Result.success(data))
                    } else {
                        completion(Result.failure(Exception("API did not return success")))
                    }
                } catch (e: Exception) {
                    completion(Result.failure(e))
                }
            }.onFailure { error ->
                completion(Result.failure(error))
            }
        }
    }

    /**
     * If the "cookies" key is absent or holds no cookie named sessionid, the stored session is
     * cleared rather than kept. Malformed JSON makes decodeFromString throw, and nothing here
     * catches it. The default Json is used, which rejects unknown keys in cookie objects.
     */
    fun loadSessionCookie(context: Context, widgetData: SharedPreferences) {
        val cookiesJsonString = widgetData.getString("cookies", null)
        val cookiesList = cookiesJsonString?.let { Json.decodeFromString<List<Cookie>?>(it) }
        val sessionCookie = cookiesList?.find { it.name == "sessionid" }

        if (sessionCookie != null) { Log.d("🤖DeviceAPI🤖", "session cookie found") }
        storeSessionCookie(context, sessionCookie)
    }

    fun fetchDevice(context: Context, deviceId: String, completion: (Result<Device>) -> Unit) {
        Log.d("🤖DeviceAPI🤖", "fetchDevice")
        // The fields parameter narrows the reply to the properties that Device is decoded from.
        val url = "${baseUrl()}/pods/$deviceId?fields=id,room,acState,connectionStatus,productModel,remoteCapabilities,location,features"
        get(context, url) { result ->
            result.onSuccess { responseBody ->
                try {
                    val json = Json {
                        ignoreUnknownKeys = true
                    }
                    val responseJson = JSONObject(responseBody)
                    val status = responseJson.optString("status")

                    // Here "result" must be a single object; getJSONObject throws if it is
                    // anything else.
                    if (status == "success") {
                        val resultJson = responseJson.getJSONObject("result")
                        val jsonData = resultJson.toString()
                        val data = json.decodeFromString<Device>(jsonData)
                        completion(Result.success(data))
                    } else {
                        completion(Result.failure(Exception("API did not return success")))
                    }
                } catch (e: Exception) {
                    completion(Result.failure(e))
                }
            }.onFailure { error ->
                completion(Result.failure(error))
            }
        }
    }

    /**
     * Same flow as fetchDevice, but over the current user's pods with a smaller field list.
     */
    fun fetchDevices(context: Context, completion: (Result<List<Device>>) -> Unit) {
        Log.d("🤖DeviceAPI🤖", "fetchDevicesRoomAndLocationNames")
        val url = "${baseUrl()}/users/me/pods?fields=id,room,productModel,location,features"
        get(context, url) { result ->
            result.onSuccess { responseBody ->
                try {
                    val json = Json {
                        ignoreUnknownKeys = true
                    }
                    val responseJson = JSONObject(responseBody)
                    val status = responseJson.optString("status")

                    if (status == "success") {
                        // "result" must be an array here; an object makes getJSONArray throw, and
                        // the catch reports a failure.
                        val resultJson = responseJson.getJSONArray("result")
                        val jsonData = resultJson.toString()
                        val data = json.decodeFromString<List<Device>>(jsonData)
                        completion(Result.success(data))
                    } else {
                        completion(Result.failure(Exception("API did not return success")))
                    }
                } catch (e: Exception) {
                    completion(Result.failure(e))
                }
            }.onFailure { error ->
                completion(Result.failure(error))
            }
        }
    }

    /**
     * A null cookie clears the store instead of leaving it as it was, so an old session id is not
     * reused after the cookie disappears.
     */
    private fun storeSessionCookie(context: Context, cookie: Cookie?) {
        if (cookie == null) {
            SessionStore.clear(context)
            Log.d("🤖DeviceAPI🤖", "session cookie was null")
        } else {
            SessionStore.save(context, cookie.value)
            Log.d("🤖DeviceAPI🤖", "session cookie was set")
        }
    }

    /**
     * The id is read again on every request, so a cookie loaded later is picked up without any
     * other call.
     */
    private fun sessionId(context: Context): String? =
        SessionStore.load(context)

    /**
     * Only checks that an id is stored, not that the server still accepts it; a rejected id
     * surfaces as a failed request in get or patch.
     */
    fun hasSession(context: Context): Boolean {
        return sessionId(context) != null
    }
}
