/*
 * Blocking HTTP client built on HttpURLConnection. request and get send JSON calls, and multipart
 * uploads files; all three build their connection through open and finish through read. open adds
 * JSON, language and user-agent headers, plus the token headers when auth is set and Store.token
 * is non-empty. Network and I/O exceptions become Result(0, ""), so callers check ok instead of
 * catching. Because the calls block, background runs them on a three-thread pool and posts the
 * result to the main looper.
 */
package com.dalrario.imozana

import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Client HTTP maison (HttpURLConnection) : zéro dépendance.
 */
object Http {

    /**
     * Rebuilt on each access from the device's Build release, model and build ID.
     */
    val userAgent get() = "${Client.UA_MARK}/${BuildConfig.VERSION_NAME} (Linux; Android ${Build.VERSION.RELEASE}; " +
        "${Build.MODEL} Build/${Build.ID})"

    class Result(val code: Int, val body: String) {
        /**
         * Only 2xx counts as ok; the code 0 from a failed call is neither ok nor unauthorized.
         */
        val ok get() = code in 200..299
        val unauthorized get() = code == 401
        fun json(): JSONObject? = try { JSONObject(body) } catch (e: Throwable) { null }
        fun errorMessage(): String? {
            val m = json()?.optString("message")
            // A literal "null" string is treated like a missing message, so callers only ever
            // receive non-blank text.
            return if (m.isNullOrBlank() || m == "null") null else m
        }
    }

    /**
     * Three worker threads are shared by every background call, and extra tasks wait in the queue.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    private fun open(url: String, method: String, auth: Boolean): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.useCaches = false
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
        c.setRequestProperty("User-Agent", userAgent)
        (if (auth) Store.token else null)?.takeIf { it.isNotEmpty() }?.let {
            c.setRequestProperty("Authorization", "Bearer $it")
            c.setRequestProperty("X-IMZ-Token", it)
        }
        return c
    }

    private fun read(c: HttpURLConnection): Result {
        val code = c.responseCode
        // 3xx bodies are also read from inputStream; a null errorStream yields an empty body.
        val stream = if (code in 200..399) c.inputStream else c.errorStream
        val body = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        val r = Result(code, body)
        // The token check means a 401 on an anonymous call never triggers Auth.onUnauthorized.
        if (r.unauthorized && !Store.token.isNullOrEmpty()) Auth.onUnauthorized()
        return r
    }

    /** Appel JSON. [path] relatif à l'API (sauf si c'est une URL absolue). */
    fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): Result {
        // Any path starting with "http", https included, is used verbatim; otherwise Client.api
        // builds the URL.
        val url = if (path.startsWith("http")) path else Client.api(path)
        var c: HttpURLConnection? = null
        return try {
            c = open(url, method, auth)
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            read(c)
        } catch (e: Exception) {
            // Any exception, such as a malformed URL, a timeout or a refused connection, becomes
            // code 0 with an empty body.
            Result(0, "")
        } finally {
            c?.disconnect()
        }
    }

    fun get(path: String, params: Map<String, String> = emptyMap(), auth: Boolean = true): Result {
        // Empty values are dropped, so {q="a b", page=""} becomes "q=a+b", and an all-empty map
        // leaves the path bare.
        val q = params.filterValues { it.isNotEmpty() }
            .entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
        return request("GET", if (q.isEmpty()) path else "$path?$q", null, auth)
    }

    /** Upload multipart des photos. */
    fun multipart(path: String, fields: Map<String, String>, files: List<File>, fileField: String = "photos[]"): Result {
        val boundary = "imz" + java.util.UUID.randomUUID().toString().replace("-", "")
        var c: HttpURLConnection? = null
        return try {
            c = open(Client.api(path), "POST", true)
            c.doOutput = true
            // Overrides the 20-second read timeout from open, since uploads can take longer.
            c.readTimeout = 60_000
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            DataOutputStream(c.outputStream).use { out ->
                fun line(s: String) = out.write((s + "\r\n").toByteArray(Charsets.UTF_8))
                for ((k, v) in fields) {
                    line("--$boundary")
                    line("Content-Disposition: form-data; name=\"$k\"")
                    line("")
                    line(v)
                }
                files.forEachIndexed { i, f ->
                    line("--$boundary")
                    // Files are named photo-1.jpg, photo-2.jpg and so on, and typed JPEG whatever
                    // their content.
                    line("Content-Disposition: form-data; name=\"$fileField\"; filename=\"photo-${i + 1}.jpg\"")
                    line("Content-Type: image/jpeg")
                    line("")
                    f.inputStream().use { it.copyTo(out) }
                    // The CRLF ends the file bytes before the next boundary line.
                    line("")
                }
                // The use block closes the stream after this closing delimiter, before read
                // fetches the response.
                line("--$boundary--")
            }
            read(c)
        } catch (e: Exception) {
            Result(0, "")
        } finally {
            c?.disconnect()
        }
    }

    /** Exécute [task] hors thread principal, rappelle [then] dessus. */
    fun <T> background(task: () -> T?, then: (T?) -> Unit = {}) {
        pool.execute {
            // A throwing task reaches then as null, just like a task that returns null.
            val r = try { task() } catch (e: Exception) { null }
            main.post { then(r) }
        }
    }

    fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, ahead of any blocks already posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
