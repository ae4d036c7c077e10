package http;

import android.net.wifi.WifiManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.wifi.FailPhase;
import app.wifi.rx.WifiHelper;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the device's setup server from the phone's Wi-Fi address. The settings
 * nortano.device.host and nortano.device.port, when given, take the place of the host and port
 * passed in.
 */
public final class DeviceClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final long DEFAULT_TIMEOUT_MS = 7000;

    private final String host;
    private final int port;

    public DeviceClient(String host, int port) {
        this.host = System.getProperty("nortano.device.host", host);
        this.port = Integer.getInteger("nortano.device.port", port);
    }

    /** The JSON array of the networks the device sees, each with ssid, rssi and securityType. */
    public String getWifiList(long timeout, TimeUnit unit, WifiManager wifiManager) throws IOException {
        return RawHttp.get(WifiHelper.INSTANCE.getIpAddress(wifiManager), host, port, "/wifi/networks", unit.toMillis(timeout));
    }

    public void enableStationMode(long timeout, TimeUnit unit, WifiManager wifiManager) throws IOException {
        post("/wifi/station-mode", new JSONObject(), unit.toMillis(timeout), wifiManager);
    }

    /**
     * Replaces the device's profiles with the user's network. The device keeps trying it for
     * tryFor; timeout bounds the request.
     */
    public void resetProfiles(String ssid, String password, long tryFor, TimeUnit tryForUnit,
                              long timeout, TimeUnit unit, WifiManager wifiManager) throws IOException {
        try {
            JSONObject profile = new JSONObject()
                    .put("ssid", ssid)
                    .put("password", password)
                    .put("tryForSeconds", tryForUnit.toSeconds(tryFor));
            post("/wifi/profiles", profile, unit.toMillis(timeout), wifiManager);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The phase the device's last setup failed in, or null when it names none that is known. */
    public FailPhase getInsideDeviceFailPhase(WifiManager wifiManager) throws IOException {
        String name = RawHttp.get(WifiHelper.INSTANCE.getIpAddress(wifiManager), host, port, "/wifi/fail-phase", DEFAULT_TIMEOUT_MS).trim();
        for (FailPhase phase : FailPhase.values()) {
            if (phase.name().equals(name)) {
                return phase;
            }
        }
        return null;
    }

    private void post(String path, JSONObject body, long timeoutMs, WifiManager wifiManager) throws IOException {
        RawHttp.post(WifiHelper.INSTANCE.getIpAddress(wifiManager), host, port, path,
                RequestBody.create(JSON, body.toString()), timeoutMs);
    }
}
