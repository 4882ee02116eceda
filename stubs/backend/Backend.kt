// Stand-in for the app's backend and its geo lookup: a small JDK HttpServer answering from the data files beside it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves, under http://127.0.0.1:<port>/public/:
 *  GET  json                     geo lookup: data/geo.json row for the caller's address, else its "default" row
 *  POST api/buzz1/config         form cc: data/config.json "defaults" merged with "overrides"[cc]
 *  GET  api/leagues              data/leagues.json
 *  POST api/gamesByLeagueId      form league_id, country_restriction, package_id: that league's games from
 *                                data/games.json, less those whose "restricted" list holds country_restriction
 *  GET  api/news                 data/news.json
 *  GET  api/league/tables/home   every table's id and name, and the first table's standings
 *  GET  api/league/tables/{id}   that table's {data, has_groups}
 *  GET  static/...               files under static/
 * In JSON data and HTML, "{base}" becomes the base URL and "{host}" its host:port. Anything else is 404.
 */
class Backend(var dataDir: File = File("stubs/backend")) {

    /** One request as received; [headers] looks names up case-insensitively, [form] holds url-encoded body fields. */
    data class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val form: Map<String, String>
    )

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var base = ""
    private var host = ""
    private val log: MutableList<Request> = Collections.synchronizedList(ArrayList())

    /** A snapshot of every request so far, oldest first. */
    val requests: List<Request> get() = synchronized(log) { ArrayList(log) }

    fun clear() = log.clear()

    /** Starts on [port] (0: any free one) and returns the base URL, "http://127.0.0.1:<port>/public/". */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        host = "127.0.0.1:${s.address.port}"
        base = "http://$host/public/"
        server = s
        executor = pool
        return base
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun serve(ex: HttpExchange) {
        try {
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            for ((name, values) in ex.requestHeaders) if (name != null) headers[name] = values.joinToString(", ")
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val form = if (headers["Content-Type"].orEmpty().startsWith("application/x-www-form-urlencoded"))
                decode(body) else emptyMap()
            val req = Request(ex.requestMethod, ex.requestURI.rawPath, decode(ex.requestURI.rawQuery), headers, form)
            log.add(req)
            val reply = try {
                route(req, ex.remoteAddress.address.hostAddress)
            } catch (e: Exception) {
                Reply(500, "text/plain", (e.toString() + "\n").toByteArray())
            }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
        }
    }

    private fun route(req: Request, remote: String): Reply {
        val path = URLDecoder.decode(req.path, "UTF-8")
        if (!path.startsWith("/public/")) return notFound()
        val rel = path.removePrefix("/public/")
        val get = req.method == "GET"
        val post = req.method == "POST"
        return when {
            get && rel == "json" -> {
                val geo = JSONObject(text("data/geo.json"))
                json(geo.optJSONObject(remote) ?: geo.getJSONObject("default"))
            }
            post && rel == "api/buzz1/config" -> {
                val config = JSONObject(text("data/config.json"))
                val override = config.getJSONObject("overrides").optJSONObject(req.form["cc"] ?: "")
                json(merge(config.getJSONObject("defaults"), override))
            }
            get && rel == "api/leagues" -> json(JSONArray(text("data/leagues.json")))
            post && rel == "api/gamesByLeagueId" -> json(games(req.form["league_id"], req.form["country_restriction"]))
            get && rel == "api/news" -> json(JSONArray(text("data/news.json")))
            get && rel.startsWith("api/league/tables/") -> table(rel.removePrefix("api/league/tables/"))
            get && rel.startsWith("static/") -> staticFile(rel)
            else -> notFound()
        }
    }

    private fun games(leagueId: String?, country: String?): JSONArray {
        val all = JSONArray(text("data/games.json"))
        val out = JSONArray()
        for (i in 0 until all.length()) {
            val game = all.getJSONObject(i)
            if (game.getJSONObject("league").get("id").toString() != leagueId?.trim()) continue
            val restricted = game.optJSONArray("restricted") ?: JSONArray()
            if ((0 until restricted.length()).any { restricted.getString(it) == country }) continue
            game.remove("restricted")
            out.put(game)
        }
        return out
    }

    private fun table(id: String): Reply {
        val tables = JSONObject(text("data/tables.json")).getJSONArray("tables")
        val list = (0 until tables.length()).map { tables.getJSONObject(it) }
        fun standings(t: JSONObject) = JSONObject().put("data", t.getJSONArray("data")).put("has_groups", t.getInt("has_groups"))
        if (id == "home") {
            val names = JSONArray()
            for (t in list) names.put(JSONObject().put("id", t.getInt("id")).put("name", t.getString("name")))
            val home = JSONObject().put("tables", names)
            if (list.isNotEmpty()) home.put("standings", standings(list[0]))
            return json(home)
        }
        val match = list.firstOrNull { it.get("id").toString() == id } ?: return notFound()
        return json(standings(match))
    }

    private fun staticFile(rel: String): Reply {
        val root = File(dataDir, "static").canonicalFile
        val file = File(dataDir, rel).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return notFound()
        val type = when (file.extension.lowercase()) {
            "m3u8" -> "application/vnd.apple.mpegurl"
            "ts" -> "video/mp2t"
            "png" -> "image/png"
            "html" -> "text/html; charset=utf-8"
            "json" -> "application/json; charset=utf-8"
            "mpd" -> "application/dash+xml"
            else -> "application/octet-stream"
        }
        val bytes = if (file.extension == "html" || file.extension == "json")
            fill(file.readText()).toByteArray() else file.readBytes()
        return Reply(200, type, bytes)
    }

    /** [defaults] with [override]'s keys laid over it; a nested object on both sides is merged key by key. */
    private fun merge(defaults: JSONObject, override: JSONObject?): JSONObject {
        val out = JSONObject(defaults.toString())
        if (override == null) return out
        for (key in override.keys()) {
            val value = override.get(key)
            val old = out.opt(key)
            out.put(key, if (value is JSONObject && old is JSONObject) merge(old, value) else value)
        }
        return out
    }

    private fun text(name: String) = fill(File(dataDir, name).readText())

    private fun fill(s: String) = s.replace("{base}", base).replace("{host}", host)

    // org.json escapes every "/" with a backslash; plain "/" is the same JSON and easier to read
    private fun json(value: Any) =
        Reply(200, "application/json; charset=utf-8", value.toString().replace("\\/", "/").toByteArray())

    private fun notFound() = Reply(404, "text/plain; charset=utf-8", "Not found\n".toByteArray())

    private fun decode(s: String?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (s.isNullOrEmpty()) return out
        for (pair in s.split("&")) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val name = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            out[name] = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        }
        return out
    }
}
