/*
 * Stand-in for the VHX API server, which cannot be had here: a small HTTP server that answers the
 * calls the app makes (tv.vhx.api.client.VimeoOTTApi) from a JSON data file. Every answer is
 * computed from that data and the request. Start it alone with the command in README.md.
 */
package tv.vhx.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class ApiStubServer(private val data: JsonObject, port: Int) {

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val accessTokens = mutableMapOf<String, JsonObject>()
    private val refreshTokens = mutableMapOf<String, JsonObject>()

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                answer(exchange)
            } catch (e: RuntimeException) {
                404 to error("not found")
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, JsonElement> {
        val path = exchange.requestURI.path.trim('/').split("/")
        val query = params(exchange.requestURI.rawQuery)
        if (exchange.requestMethod == "POST" && path == listOf("oauth", "token")) {
            return token(params(exchange.requestBody.readBytes().decodeToString()))
        }
        if (path.first() == "products") {
            if (path.getOrNull(1)?.toLong() != data["product_id"].asLong) return 404 to error("unknown product")
            return when (path.getOrNull(2)) {
                "videos" -> found(byId("videos", path[3].toLong()))
                "collections" -> found(byId("collections", path[3].toLong())?.let(::withVideos))
                "search" -> 200 to videos(data["videos"].asJsonArray.map { it.asJsonObject }
                    .filter { it["title"].asString.contains(query["query"].orEmpty(), ignoreCase = true) })
                "my_list" -> customer(exchange)?.let { 200 to videos(ids(it["my_list"]).mapNotNull { id -> byId("videos", id) }) }
                    ?: unauthorized()
                else -> 404 to error("not found")
            }
        }
        return when (path.joinToString("/")) {
            "segment_settings" -> 200 to data["segment_settings"]
            "customers/status" -> 200 to JsonObject().apply {
                addProperty("status", customers().firstOrNull { it["email"].asString == query["email"] }?.get("status")?.asString ?: "NONE")
            }
            "me/purchases" -> customer(exchange)?.let { 200 to purchases(it) } ?: unauthorized()
            "me/purchases/count" -> customer(exchange)?.let { 200 to JsonObject().apply { addProperty("count", purchases(it).size()) } }
                ?: unauthorized()
            else -> 404 to error("not found")
        }
    }

    private fun token(form: Map<String, String>): Pair<Int, JsonElement> {
        val customer = when (form["grant_type"]) {
            "password" -> customers().firstOrNull { it["email"].asString == form["email"] && it["password"].asString == form["password"] }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])
            else -> null
        } ?: return unauthorized()
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = customer
        refreshTokens[refresh] = customer
        return 200 to JsonObject().apply {
            addProperty("access_token", access)
            addProperty("refresh_token", refresh)
            addProperty("user_id", customer["id"].asLong)
        }
    }

    private fun customer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }

    private fun customers() = data["customers"].asJsonArray.map { it.asJsonObject }

    private fun byId(kind: String, id: Long) = data[kind].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }

    private fun ids(array: JsonElement) = array.asJsonArray.map { it.asLong }

    private fun withVideos(collection: JsonObject) = collection.deepCopy().apply {
        add("videos", videos(ids(remove("video_ids")).mapNotNull { byId("videos", it) }))
    }

    private fun purchases(customer: JsonObject) = JsonArray().apply {
        ids(customer["purchases"]).mapNotNull { byId("collections", it) }.forEach { collection ->
            add(JsonObject().apply {
                add("id", collection["id"])
                add("title", collection["title"])
            })
        }
    }

    private fun videos(videos: List<JsonObject>) = JsonArray().apply { videos.forEach(::add) }

    private fun found(item: JsonObject?) = item?.let { 200 to it } ?: (404 to error("not found"))

    private fun unauthorized() = 401 to error("unauthorized")

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun params(raw: String?) = raw.orEmpty().split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    companion object {
        /** Arguments: the data file and the port (the port of the app's api_base_url). */
        @JvmStatic
        fun main(args: Array<String>) {
            val data = JsonParser().parse(File(args.getOrElse(0) { "stubs/data.json" }).readText()).asJsonObject
            val port = args.getOrElse(1) { "8089" }.toInt()
            ApiStubServer(data, port).start()
            println("API stub serving on http://localhost:$port/")
        }
    }
}
