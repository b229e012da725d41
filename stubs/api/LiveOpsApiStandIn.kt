// Stand-in for the live-ops API that the SDK calls at https://<host>/api/sdk/v1/... (the real backend cannot be
// had here). It listens over TLS on 127.0.0.1:443 as staging.api-host.example, answers each route from the
// content it is started with and from the requests it gets, and keeps every request so that a test can read it
// back. A section that the content leaves out answers 404; a "session" object in it answers the session start.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LiveOpsApiStandIn(private val content: JSONObject, apiKey: String) : AutoCloseable {
    class Received(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject?)

    val host = "staging.api-host.example"
    val received = CopyOnWriteArrayList<Received>()
    val offerImpressionStates = ConcurrentHashMap<String, String>()

    private val encodedApiKey = Base64.getEncoder().encodeToString(apiKey.toByteArray())
    private val definitions = JSONObject()
    private val offerImpressions = ConcurrentHashMap<String, JSONObject>()
    private val surveyResponseIds = ConcurrentHashMap.newKeySet<String>()
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.api.keystore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
        server.start()
    }

    /** The requests whose path (after api/sdk/v1/) ends with [pathEnd], oldest first. */
    fun requests(pathEnd: String) = received.filter { it.path.endsWith(pathEnd) }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val route = path.removePrefix("/api/sdk/v1/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val bodyText = exchange.requestBody.readBytes().decodeToString()
        val body = if (bodyText.isBlank()) null else JSONObject(bodyText)
        received.add(Received(exchange.requestMethod, route, query, body))

        if (path.startsWith("/media-files/")) {
            val media = content.optJSONObject("media")?.optJSONObject(path.removePrefix("/media-files/"))
            val bytes = media?.optString("bytes_base64").orEmpty()
            if (bytes.isEmpty()) return reply(exchange, 404, "{}")
            return reply(exchange, 200, Base64.getDecoder().decode(bytes), media!!.optString("content_type"))
        }
        if (path.startsWith("/pages/")) return reply(exchange, 200, "<html><body>$path</body></html>".toByteArray(), "text/html")
        if (exchange.requestHeaders.getFirst("X-Api-Key") != encodedApiKey) return reply(exchange, 401, "{}")

        val answer = answer(route.split("/"), body)
        if (answer == null) reply(exchange, 404, "{}") else reply(exchange, 200, answer.toString())
    }

    private fun answer(parts: List<String>, body: JSONObject?): JSONObject? {
        if (parts[0] == "media") {
            val media = content.optJSONObject("media")?.optJSONObject(parts[1]) ?: return null
            return JSONObject().put("data", mediaData(parts[1], media))
        }
        if (parts[0] == "variables") {
            body?.optJSONArray("definition")?.objects()?.forEach { definitions.put(it.getString("key"), it.opt("value")) }
            return JSONObject()
        }
        if (parts[0] != "appusers") return null

        val route = parts.drop(2).joinToString("/")
        return when (route) {
            "" -> content.optJSONObject("session")
                ?: JSONObject().put("was_initialized", true).put("session_id", UUID.randomUUID().toString())
            "events", "attributes", "regions/transition", "push_notifications/register_device_token",
            "push_notifications/update_state", "message_impressions/initialize", "message_impressions/update_state",
            "survey_invites/appuser_response" -> JSONObject()
            "offers/" -> schedule("offers")
            "get_surveys/" -> schedule("surveys")
            "messages/" -> schedule("messages")
            "campaign_events/" -> schedule("campaign_events")
            "triggerable_campaigns/" -> content.optJSONArray("triggerable_campaigns")?.let { JSONObject().put("campaigns", it) }
            "offer_impressions/initialize" -> {
                val offer = allOffers().find { it.optString("id") == body?.optString("offer_id") } ?: return null
                val impression = JSONObject().put("id", UUID.randomUUID().toString()).put("state", "initialized").put("offer", offer)
                offerImpressions[impression.getString("id")] = impression
                offerImpressionStates[impression.getString("id")] = "initialized"
                JSONObject().put("offer_impression", impression)
            }
            "offer_impressions/update_state" -> {
                val id = body?.optString("offer_impression_id")
                if (id == null || !offerImpressions.containsKey(id)) return null
                offerImpressionStates[id] = body.optString("state")
                JSONObject()
            }
            "offer_impressions/entry_url/" -> body?.optString("offer_impression_id")?.takeIf { offerImpressions.containsKey(it) }
                ?.let { JSONObject().put("offer_url", "https://$host/pages/offer/$it") }
            "surveys/get_response_id/" -> {
                val id = UUID.randomUUID().toString()
                surveyResponseIds.add(id)
                JSONObject().put("survey_response_id", id)
            }
            "survey_invites/initialize" -> body?.optString("survey_response_id")?.takeIf { it in surveyResponseIds }
                ?.let { JSONObject().put("survey_invite_id", UUID.randomUUID().toString()) }
            "survey_url/" -> body?.optString("survey_response_id")?.takeIf { it in surveyResponseIds }
                ?.let { JSONObject().put("survey_url", "https://$host/pages/survey/$it") }
            "variables/" -> variableValues()
            "upcoming_campaign_variables/" -> content.optJSONArray("variable_groups")
                ?.let { groups -> JSONObject().put("variable_groups", JSONArray(groups.objects().filter { !started(it) })) }
            else -> if (route.startsWith("campaign_events/")) {
                content.optJSONArray("campaign_events")?.objects()?.find { it.optString("id") == parts.last() }
            } else null
        }
    }

    private fun schedule(section: String): JSONObject? {
        val items = content.optJSONArray(section)?.objects() ?: return null
        return JSONObject()
            .put("active", JSONArray(items.filter { started(it) && !ended(it) }))
            .put("upcoming", JSONArray(items.filter { !started(it) }))
    }

    private fun variableValues(): JSONObject? {
        val values = content.optJSONObject("variables") ?: return null
        val answer = JSONObject()
        definitions.keys().forEach { answer.put(it, definitions.opt(it)) }
        values.keys().forEach { answer.put(it, values.opt(it)) }
        content.optJSONArray("variable_groups")?.objects()?.filter { started(it) && !ended(it) }?.forEach { group ->
            val groupValues = group.optJSONObject("variables") ?: JSONObject()
            groupValues.keys().forEach { answer.put(it, groupValues.opt(it)) }
        }
        return answer
    }

    private fun mediaData(id: String, media: JSONObject): JSONObject {
        val data = JSONObject(media.toString())
        val bytes = data.remove("bytes_base64") as String?
        if (!bytes.isNullOrEmpty()) {
            data.put("byte_size", Base64.getDecoder().decode(bytes).size).put("url", "https://$host/media-files/$id")
        }
        return data
    }

    private fun allOffers() = content.optJSONArray("offers")?.objects().orEmpty() +
        content.optJSONArray("triggerable_campaigns")?.objects().orEmpty().flatMap { it.optJSONArray("offers")?.objects().orEmpty() }

    private fun time(item: JSONObject, key: String) = item.optString(key).takeIf { it.isNotEmpty() }?.let { Instant.parse(it) }

    private fun started(item: JSONObject) = time(item, "start_at")?.isAfter(Instant.now()) != true

    private fun ended(item: JSONObject) = time(item, "end_at")?.isAfter(Instant.now()) == false

    private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }

    private fun reply(exchange: HttpExchange, status: Int, text: String) = reply(exchange, status, text.toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
