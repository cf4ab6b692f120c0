/*
 * Fetches remote images into ImageViews on a pool of three threads and posts results back to the
 * main thread. A bitmap is looked for first in an in-memory LRU cache keyed by URL, then in a disk
 * cache named by the URL's SHA-1 hex, and only then downloaded. Disk files count as fresh for
 * seven days. The view's tag records the URL it currently wants, so late results for reused views
 * are dropped.
 */
package com.dalrario.imozana

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Loads remote images with two cache levels:
 *
 * 1. Memory (LRU) for what is on screen right now.
 * 2. Disk (files, capped by age) for across sessions.
 */
object Images {

    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    // 1/8 of the maximum heap, measured in KiB.
    private val memory = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 8) / 1024).toInt()
    ) {
        // The sizes here are in KiB, the same unit as the capacity above. A bitmap under 1 KiB
        // therefore counts as 0.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /**
     * The directory is created on first use, which requires App.instance to be set by then.
     */
    private val dir: File by lazy { File(App.instance.cacheDir, "img").apply { mkdirs() } }

    /** Files older than this are refreshed. */
    private const val MAX_AGE_MS = 7L * 24 * 3600 * 1000

    /** SHA-1 hex of the URL, used as the cache file name. */
    private fun key(url: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        // Each byte becomes two hex digits, so every name is 40 characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Load [url] into [view]. [placeholder] is shown until the image is
     * decoded. [maxWidth] bounds the decoded size.
     */
    fun load(view: ImageView, url: String, placeholder: Int = 0, maxWidth: Int = 720) {
        // The tag is set before every early return, so a pending download for an older URL never
        // overwrites this view.
        view.tag = url  // a recycled row must not receive the previous photo

        if (url.isBlank()) return setPlaceholder(view, placeholder)

        // A memory hit is applied synchronously, with no placeholder shown first.
        memory[url]?.let { view.setImageBitmap(it); return }
        setPlaceholder(view, placeholder)

        pool.execute {
            val bitmap = fetch(url, maxWidth)
            main.post {
                // The cache is written on the main thread, even when the view no longer wants this
                // URL.
                if (bitmap != null) memory.put(url, bitmap)
                // The row may have been recycled while the image was loading.
                if (view.tag == url && bitmap != null) view.setImageBitmap(bitmap)
            }
        }
    }

    private fun setPlaceholder(view: ImageView, res: Int) {
        if (res != 0) view.setImageResource(res) else view.setImageDrawable(null)
    }

    private fun fetch(url: String, maxWidth: Int): Bitmap? {
        val file = try {
            File(dir, key(url))
        } catch (e: Exception) {
            return null
        }

        try {
            // A file is fresh when its age is at most MAX_AGE_MS (604,800,000 ms). A stale or
            // missing file is downloaded again.
            val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() <= MAX_AGE_MS
            if (!fresh) {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 20_000
                    setRequestProperty("User-Agent", Http.userAgent)
                }
                try {
                    // A non-2xx reply returns null even when a stale copy is still on disk.
                    if (conn.responseCode !in 200..299) return null
                    // Write to a temporary file of this download's own first, so that an
                    // interrupted or concurrent download does not leave a broken image in the cache.
                    val tmp = File.createTempFile(file.name, ".part", dir)
                    conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    tmp.renameTo(file)
                } finally {
                    conn.disconnect()
                }
            }
        } catch (e: Exception) {
            return null
        }

        return try {
            // Decode at the requested size rather than full resolution.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            var sample = 1
            // The sample doubles while the halved width still reaches maxWidth. For outWidth 3000
            // and maxWidth 720, the steps are 1500, 750, then 375, giving sample 4 and a decoded
            // width of 750. If the bounds pass fails, outWidth is not positive and the sample
            // stays 1.
            while (bounds.outWidth / (sample * 2) >= maxWidth) sample *= 2
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) {
            null
        }
    }

    /** Drop files older than [MAX_AGE_MS], in the background. */
    fun trim() {
        pool.execute {
            val now = System.currentTimeMillis()
            // Leftover ".part" files are also deleted once they pass the age limit.
            dir.listFiles()?.forEach { if (now - it.lastModified() > MAX_AGE_MS) it.delete() }
        }
    }
}
