// Stand-in for the pods API server (a server, not rebuilt): it holds pods in memory, accepts only
// the session id it is given (cookie sessionid), and answers DeviceApi's three requests as
// {"status":"success","result":...}. Its data: {"sessionId": "...", "pods": [pod objects with
// "id"]}. A PATCH sets acState's property to "newValue" and answers with the acState.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

class PodsApiStandIn(data: JSONObject) : StandInServer() {
    private val sessionId = data.getString("sessionId")
    private val pods = data.getJSONArray("pods").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getString("id") }
    }

    fun pod(id: String): JSONObject? = pods[id]

    override fun answer(exchange: HttpExchange) {
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty()
        if (cookie.split(";").none { it.trim() == "sessionid=$sessionId" }) {
            return reply(exchange, 401, JSONObject().put("status", "error").put("message", "not logged in").toString())
        }
        val path = exchange.requestURI.path
        val pod = Regex(".*/pods/([^/]+)(/acStates/([^/]+))?").matchEntire(path)
        val result: Any? = when {
            exchange.requestMethod == "GET" && path.endsWith("/users/me/pods") -> JSONArray(pods.values)
            pod == null -> null
            exchange.requestMethod == "GET" && pod.groupValues[2].isEmpty() -> pods[pod.groupValues[1]]
            exchange.requestMethod == "PATCH" && pod.groupValues[2].isNotEmpty() -> pods[pod.groupValues[1]]?.let {
                val acState = it.getJSONObject("acState")
                acState.put(pod.groupValues[3], JSONObject(body(exchange)).get("newValue"))
                JSONObject().put("acState", acState)
            }
            else -> null
        }
        if (result == null) {
            reply(exchange, 404, JSONObject().put("status", "error").put("message", "not found").toString())
        } else {
            reply(exchange, 200, JSONObject().put("status", "success").put("result", result).toString())
        }
    }
}
