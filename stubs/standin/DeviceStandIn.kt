// Stand-in for the device during Wi-Fi setup (a device, not rebuilt): it answers DeviceClient from
// its own state: the networks it sees, the profile it is sent, station mode, the fail phase it
// reports. Its data: {"ssid": its access point, "networks": [{ssid, rssi, securityType}],
// "failPhase": a FailPhase name or ""}.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

class DeviceStandIn(data: JSONObject) : StandInServer() {
    val ssid: String = data.getString("ssid")
    private val networks = data.getJSONArray("networks")
    var failPhase: String = data.optString("failPhase")
    var profile: JSONObject? = null
        private set
    var stationMode = false
        private set

    override fun answer(exchange: HttpExchange) {
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /wifi/networks" -> reply(exchange, 200, networks.toString())
            "GET /wifi/fail-phase" -> reply(exchange, 200, failPhase)
            "POST /wifi/profiles" -> {
                profile = JSONObject(body(exchange))
                reply(exchange, 200, "{}")
            }
            "POST /wifi/station-mode" -> {
                stationMode = true
                reply(exchange, 204)
            }
            else -> reply(exchange, 404, "not found")
        }
    }
}
