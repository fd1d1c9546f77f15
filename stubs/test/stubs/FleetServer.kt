// Stand-in for the car maker's sign-in server, its Fleet API and the command relay, none of which can
// be had here: MockWebServers on 127.0.0.1 (the relay on its own) that keep real state (one account's
// codes and tokens, one car) and answer from it. A run points the app at it with the system
// properties that ApiClient reads.
package stubs

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object FleetServer {
    const val CLIENT_ID = "YOUR_CLIENT_ID"

    class Car {
        val id = 1001L
        val vin = "TESTVIN0000000001"
        @Volatile var asleep = false
        @Volatile var locked = false
        @Volatile var climateOn = false
        @Volatile var frunkOpen = false
        @Volatile var trunkOpen = false
        @Volatile var batteryLevel = 80
        @Volatile var rangeMiles = 200.0
        @Volatile var odometerMiles = 1000.0

        fun json() = """{"id":$id,"vehicle_id":2002,"vin":"$vin","display_name":"테스트 차량",""" +
            """"state":"${if (asleep) "asleep" else "online"}","in_service":false}"""
    }

    @Volatile var car = Car()
    /** Commands sent straight to the Fleet API are refused; the relay signs them. */
    @Volatile var signedCommandsRequired = false
    /** The account's data access is revoked: vehicle_data answers 403. */
    @Volatile var dataRevoked = false

    private val codes = ConcurrentHashMap<String, String>()        // code -> redirect_uri it was issued for
    private val accessTokens = ConcurrentHashMap<String, Long>()   // token -> expiry, ms
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val fleet = MockWebServer()
    private val relay = MockWebServer()
    private var started = false

    val baseUrl: String get() = fleet.url("/").toString()
    val relayUrl: String get() = relay.url("/").toString().trimEnd('/')

    @Synchronized fun start() {
        if (started) return
        fleet.dispatcher = Api(viaRelay = false)
        relay.dispatcher = Api(viaRelay = true)
        // Sign-in and the Fleet API share one server and base URL here, while the car maker serves
        // them from separate hosts.
        fleet.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        relay.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("pelbedex.authBaseUrl", baseUrl)
        System.setProperty("pelbedex.fleetBaseUrl", baseUrl)
        started = true
    }

    fun reset() {
        car = Car()
        signedCommandsRequired = false
        dataRevoked = false
        codes.clear(); accessTokens.clear(); refreshTokens.clear()
    }

    /** A token pair of the signed-in account, as the token endpoint hands it out. */
    fun issueTokens(): Pair<String, String> {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = System.currentTimeMillis() + 3_600_000
        refreshTokens += refresh
        return access to refresh
    }

    fun expireAccessTokens() = accessTokens.replaceAll { _, _ -> 0L }

    private fun reply(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body)

    private fun error(code: Int, message: String) = reply(code, """{"error":"$message"}""")

    private class Api(val viaRelay: Boolean) : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            return when {
                viaRelay -> fleetApi(request, url)
                url.encodedPath == "/oauth2/v3/authorize" -> authorize(url)
                url.encodedPath == "/oauth2/v3/token" && request.method == "POST" ->
                    token("http://form/?${request.body.readUtf8()}".toHttpUrl())
                else -> fleetApi(request, url)
            }
        }

        /** Stands for the user signing in: redirects to redirect_uri with a fresh code. */
        private fun authorize(url: HttpUrl): MockResponse {
            val redirect = url.queryParameter("redirect_uri")
            if (url.queryParameter("client_id") != CLIENT_ID || url.queryParameter("response_type") != "code" ||
                redirect == null || url.queryParameter("scope") == null
            ) return error(400, "invalid_request")
            val code = "code-" + UUID.randomUUID()
            codes[code] = redirect
            return MockResponse().setResponseCode(302).setHeader("Location", "$redirect?code=$code")
        }

        private fun token(form: HttpUrl): MockResponse {
            // Only client_id is checked here; client_secret and audience are ignored. The real
            // token endpoint refuses a wrong client secret.
            if (form.queryParameter("client_id") != CLIENT_ID) return error(401, "invalid_client")
            val granted = when (form.queryParameter("grant_type")) {
                "authorization_code" -> form.queryParameter("code")?.let { codes.remove(it) }
                    ?.let { it == form.queryParameter("redirect_uri") } == true
                "refresh_token" -> refreshTokens.remove(form.queryParameter("refresh_token"))
                else -> return error(400, "unsupported_grant_type")
            }
            if (!granted) return error(401, "invalid_grant")
            val (access, refresh) = issueTokens()
            return reply(200, """{"access_token":"$access","refresh_token":"$refresh","expires_in":3600,"token_type":"Bearer"}""")
        }

        private fun fleetApi(request: RecordedRequest, url: HttpUrl): MockResponse {
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
            if ((accessTokens[token] ?: 0L) < System.currentTimeMillis()) return error(401, "invalid_token")
            val car = car
            val path = url.pathSegments
            if (path.take(3) != listOf("api", "1", "vehicles")) return error(404, "not_found")
            if (path.size == 3 && !viaRelay) return reply(200, """{"response":[${car.json()}],"count":1}""")
            // The Fleet API addresses the car by id, the relay by VIN.
            if (path.getOrNull(3) != (if (viaRelay) car.vin else car.id.toString())) return error(404, "not_found")
            // wake_up puts the car online at once, while a real car needs some seconds before it
            // reports online.
            return when (path.drop(4).joinToString("/")) {
                "vehicle_data" -> when {
                    viaRelay -> error(404, "not_found")
                    dataRevoked -> error(403, "unauthorized_missing_scopes")
                    car.asleep -> error(408, "vehicle unavailable: vehicle is offline or asleep")
                    else -> reply(200, vehicleData(car, url.queryParameter("endpoints").orEmpty().split(';')))
                }
                "wake_up" -> reply(200, """{"response":${car.json()}}""").also { car.asleep = false }
                else -> command(car, path.drop(4), request.body.readUtf8())
            }
        }

        private fun vehicleData(car: Car, sections: List<String>): String {
            val all = mapOf(
                "charge_state" to """{"battery_level":${car.batteryLevel},"battery_range":${car.rangeMiles},"charging_state":"Disconnected"}""",
                "climate_state" to """{"inside_temp":21.5,"outside_temp":8.0,"is_climate_on":${car.climateOn}}""",
                "drive_state" to """{"speed":null,"shift_state":"P","latitude":37.5,"longitude":127.0}""",
                "vehicle_state" to """{"locked":${car.locked},"odometer":${car.odometerMiles},"car_version":"2024.44.6"}""",
            )
            val parts = sections.mapNotNull { s -> all[s]?.let { "\"$s\":$it" } }
            return """{"response":{"id":${car.id},"display_name":"테스트 차량"${parts.joinToString("") { ",$it" }}}}"""
        }

        private fun command(car: Car, path: List<String>, body: String): MockResponse {
            if (path.size != 2 || path[0] != "command") return error(404, "not_found")
            // Through the relay, any command is obeyed without a key or signature. The real
            // signing proxy works only with a key the car has paired.
            if (signedCommandsRequired && !viaRelay) {
                return error(403, "Tesla Vehicle Command Protocol required, please refer to the documentation")
            }
            if (car.asleep) return reply(200, """{"response":{"result":false,"reason":"vehicle unavailable"}}""")
            when (path[1]) {
                "door_lock" -> car.locked = true
                "door_unlock" -> car.locked = false
                "auto_conditioning_start" -> car.climateOn = true
                "auto_conditioning_stop" -> car.climateOn = false
                "actuate_trunk" -> when (Regex("\"which_trunk\"\\s*:\\s*\"(\\w+)\"").find(body)?.groupValues?.get(1)) {
                    "front" -> car.frunkOpen = true
                    "rear" -> car.trunkOpen = !car.trunkOpen
                    else -> return error(400, "invalid which_trunk")
                }
                else -> return error(404, "not_found")
            }
            return reply(200, """{"response":{"result":true,"reason":""}}""")
        }
    }
}
