/*
 * Stand-in for the agencies' web site (WordPress and its Imozana plugin), which can't be had here: an
 * HTTP server on the loopback address, started in-process by the tests and the start. It serves the
 * REST API /wp-json/imozana/v1/ (Api.kt), media under /media/ (stubs/site/media, receipt PDFs) and the
 * pages the app posts to or reads (Pages): the login page imozana-app-connexion/ (PKCE challenge in,
 * 302 imozanaapp://auth?code=… out, by form or the site's login cookie), the session hand-over
 * imozana-app-session/ (token and redirect in, login cookie out) and plain pages with a <title>.
 * Answers are computed from the data file (Db.kt), loaded afresh by each start.
 */
package stubs.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object Site {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var db: Db? = null

    /** The site's address, as BuildConfig.SITE_URL gives it in the test and start builds. */
    val url: String get() = System.getProperty("imozana.site.url") ?: "http://localhost:8787/"
    val port: Int get() = System.getProperty("imozana.site.port")?.toIntOrNull() ?: 8787

    /** (Re)starts the server with fresh state loaded from [data]. */
    @Synchronized
    fun start(data: File = File(System.getProperty("imozana.site.data") ?: "stubs/site/data.json")) {
        stop()
        val d = Db.load(data)
        val s = bind()
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "site-stub").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        db = d; server = s; pool = p
        s.start()
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null; pool = null
    }

    // Read-only views of the state, for tests.
    private fun <T> view(f: (Db) -> T): T = synchronized(this) { f(db ?: error("Site not started")) }
    /** Live API tokens (imza_…) and their user ids. */
    fun tokens(): Map<String, Int> = view { it.tokens.toMap() }
    fun devices(): List<Db.Device> = view { it.devices.toList() }
    fun movements(): List<Db.Movement> = view { it.movements.toList() }
    /** The data file's payments, then those recorded through app/loyers/encaisser. */
    fun payments(): List<Db.Payment> = view { it.payments.toList() }
    fun reminders(): List<Db.Reminder> = view { it.reminders.toList() }
    /** What remains due on a due (echeance); null for an unknown id. */
    fun remaining(echeanceId: Int): Double? = view { d -> d.due(echeanceId)?.let(d::remaining) }
    /** An equipment rental's status: "reserved", "out" or "returned". */
    fun rentalStatus(id: Int): String? = view { d -> d.rentals.firstOrNull { it.id == id }?.status }
    /** A site login cookie "wordpress_logged_in_…=…" for that user, as signing in on the site sets it. */
    fun loginCookie(email: String): String =
        view { d -> Pages.webSession(d, d.users.first { it.email.equals(email, true) }).substringBefore(';') }

    /** JVM-wide, so a start can stop a server that another class loader's Site left on the port. */
    private val secret: String get() = synchronized(System.getProperties()) {
        System.getProperty("imozana.site.secret") ?: hex(16).also { System.setProperty("imozana.site.secret", it) }
    }

    private fun bind(): HttpServer {
        repeat(50) { i ->
            try {
                return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            } catch (e: BindException) {
                if (i == 0) runCatching { (URL("http://127.0.0.1:$port/_site/stop").openConnection() as HttpURLConnection).run {
                    requestMethod = "POST"; setRequestProperty("X-Site-Secret", secret); connectTimeout = 1000; readTimeout = 2000
                    responseCode; disconnect() } }
                Thread.sleep(100)
            }
        }
        throw BindException("Port $port is in use")
    }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val q = Req(ex)
            val p = q.path
            if (p == "/_site/stop" && q.header("X-Site-Secret") == secret) { Thread { stop() }.start(); Res.json(obj("ok" to true)) }
            else synchronized(this) {
                val d = db!!
                when {
                    p.startsWith("/wp-json/imozana/v1/") -> Res.json(Api(d, q).handle(p.removePrefix("/wp-json/imozana/v1/")))
                    p.startsWith("/wp-json/") -> throw Fail.noRoute()
                    p.startsWith("/media/") -> Pages.media(d, p.removePrefix("/media/"))
                    else -> Pages.page(d, q)
                }
            }
        } catch (f: Fail) {
            Res.json(obj("code" to f.code, "message" to f.message, "data" to obj("status" to f.status)), f.status)
        } catch (e: Exception) {
            Res.json(obj("code" to "internal_error", "message" to e.toString()), 500)
        }
        try { res.send(ex) } catch (_: Exception) { } finally { ex.close() }
    }

    internal fun hex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

/** An error answer, in the site's REST shape {code, message, data: {status}}. */
internal class Fail(val status: Int, val code: String, message: String) : Exception(message) {
    companion object {
        fun noRoute() = Fail(404, "rest_no_route", "Aucune route ne correspond à l'URL et à la méthode de la requête.")
    }
}

/** One request: method, decoded path, query, headers, cookies and the body as JSON, form or multipart. */
internal class Req(ex: HttpExchange) {
    class Part(val name: String, val filename: String?, val bytes: ByteArray)

    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    private val query = form(ex.requestURI.rawQuery)
    private val headers = ex.requestHeaders
    private val body: ByteArray = ex.requestBody.readBytes()
    private val type = header("Content-Type")
    val json: JSONObject by lazy { runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull() ?: JSONObject() }
    val form: Map<String, String> by lazy { if (type.startsWith("application/x-www-form-urlencoded")) form(String(body, Charsets.UTF_8)) else emptyMap() }
    val cookies: Map<String, String> by lazy { header("Cookie").split(';').map { it.trim() }.filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') } }
    /** multipart/form-data: each part's name, file name (null for a plain field) and bytes. */
    val parts: List<Part> by lazy {
        val b = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: return@lazy emptyList()
        fun attr(head: String, key: String) = Regex("\\b$key=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        String(body, Charsets.ISO_8859_1).split("--$b").drop(1).filter { "\r\n\r\n" in it }.map { p ->
            val head = p.substringBefore("\r\n\r\n")
            Part(attr(head, "name").orEmpty(), attr(head, "filename"),
                p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    fun header(name: String): String = headers.getFirst(name).orEmpty()
    operator fun get(key: String): String = query[key].orEmpty()
    fun token(): String? = header("Authorization").removePrefix("Bearer ").trim().ifEmpty { header("X-IMZ-Token").trim() }.ifEmpty { null }
    private fun form(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
}

/** One answer: status, body, content type and extra headers (Location, Set-Cookie). */
internal class Res(val status: Int, val body: ByteArray, val type: String, val headers: List<Pair<String, String>> = emptyList()) {
    fun send(ex: HttpExchange) {
        if (body.isNotEmpty()) ex.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    companion object {
        fun json(o: Any, status: Int = 200) = Res(status, o.toString().toByteArray(), "application/json; charset=UTF-8")
        fun redirect(to: String, vararg cookies: String) = Res(302, ByteArray(0), "", listOf("Location" to to) + cookies.map { "Set-Cookie" to it })
        fun html(title: String, content: String, status: Int = 200) = Res(status, ("<!doctype html><html lang=\"fr\"><head>" +
            "<meta charset=\"utf-8\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$content</body></html>").toByteArray(),
            "text/html; charset=UTF-8")
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}

/** The site's pages (login, session hand-over, plain pages) and media. */
internal object Pages {
    /** WordPress's login cookie name: wordpress_logged_in_ + md5 of the site URL. */
    private val cookie get() = "wordpress_logged_in_" + MessageDigest.getInstance("MD5").digest(Site.url.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun dashboard() = Site.url + "imozana-dashboard/"
    private fun webUser(d: Db, q: Req) = q.cookies.entries.firstOrNull { it.key.startsWith("wordpress_logged_in_") && it.value in d.webSessions }
        ?.let { d.user(d.webSessions.getValue(it.value)) }

    /** Opens a site session for [u]; answers its Set-Cookie value. */
    fun webSession(d: Db, u: Db.User): String {
        val value = "u${u.id}%7C${Site.hex(12)}"
        d.webSessions[value] = u.id
        return "$cookie=$value; Path=/; HttpOnly"
    }

    private fun toApp(d: Db, u: Db.User, challenge: String, vararg cookies: String): Res {
        val code = Site.hex(16)
        d.codes[code] = challenge to u.id
        return Res.redirect("imozanaapp://auth?code=$code", *cookies)
    }

    fun page(d: Db, q: Req): Res {
        val seg = q.path.split('/').filter { it.isNotEmpty() }
        val slug = seg.firstOrNull().orEmpty()
        val id = seg.getOrNull(1)?.toIntOrNull() ?: 0
        if (slug == "imozana-app-connexion") return login(d, q)
        if (slug == "imozana-app-session" && q.method == "POST") return session(d, q)
        val title = when (slug) {
            "" -> d.name
            "imozana-dashboard" -> "Tableau de bord" + q["imozana_s"].let { if (it.isEmpty()) "" else " — " + d.label(it) }
            "imozana-register" -> "Créer un compte"
            "imozana-bien" -> d.property(id)?.title
            "imozana-materiel" -> d.equip(id)?.title
            "imozana-locataire" -> d.tenant(id)?.name
            "imozana-vitrine" -> d.agences.firstOrNull { it.slug == seg.last { s -> s != "materiel" } && it.published }?.name
            else -> if (slug.startsWith("imozana-")) d.label(slug.removePrefix("imozana-")) else null
        } ?: return Res.html("Page introuvable", "<p>Cette page n'existe pas.</p>", 404)
        return Res.html(title, "<p class=\"session\">" + (webUser(d, q)?.let { "Connecté : " + Res.esc(it.name) } ?: "Non connecté") + "</p>")
    }

    private fun login(d: Db, q: Req): Res {
        val challenge = q.form["challenge"] ?: q["challenge"]
        if (q.method == "POST") {
            val u = d.users.firstOrNull { it.email.equals(q.form["email"].orEmpty().trim(), true) && it.password == q.form["password"] }
                ?: return Res.html("Connexion", "<p class=\"error\">Identifiants incorrects.</p>" + form(challenge))
            val c = webSession(d, u)
            return if (challenge.isEmpty()) Res.redirect(dashboard(), c) else toApp(d, u, challenge, c)
        }
        val u = webUser(d, q) ?: return Res.html("Connexion", form(challenge))
        return if (challenge.isEmpty()) Res.redirect(dashboard()) else toApp(d, u, challenge)
    }

    private fun form(challenge: String) = "<form method=\"post\" action=\"/imozana-app-connexion/\">" +
        "<input type=\"hidden\" name=\"challenge\" value=\"${Res.esc(challenge)}\"><label>E-mail <input type=\"email\" name=\"email\">" +
        "</label><label>Mot de passe <input type=\"password\" name=\"password\"></label><button type=\"submit\">Se connecter</button></form>"

    private fun session(d: Db, q: Req): Res {
        val to = q.form["redirect"].orEmpty().let { if (it.startsWith(Site.url) || it.startsWith("/")) it else dashboard() }
        val u = d.tokens[q.form["token"].orEmpty()]?.let(d::user) ?: return Res.redirect(to)
        return Res.redirect(to, webSession(d, u))
    }

    fun media(d: Db, name: String): Res {
        d.receipts[name]?.let { return Res(200, pdf(it), "application/pdf") }
        val file = File(d.mediaDir, name)
        if (name.contains("..") || name.contains('/') || !file.isFile) return Res.html("Introuvable", "", 404)
        return Res(200, file.readBytes(), if (file.extension == "png") "image/png" else "application/octet-stream")
    }

    /** A minimal valid one-page PDF (Helvetica, WinAnsi) holding [lines]. */
    private fun pdf(lines: List<String>): ByteArray {
        val text = lines.joinToString(" 0 -22 Td ") { l ->
            "(" + l.map { if (it.code > 255) '-' else it }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj"
        }
        val stream = "BT /F1 13 Tf 56 780 Td $text ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    fun fr(date: LocalDate): String = date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.US_ASCII))
}
