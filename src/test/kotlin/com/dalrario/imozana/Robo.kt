package com.dalrario.imozana

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Shadows.shadowOf

/** Test helpers: let the app's background calls and their main-thread callbacks finish. */
object Robo {
    private val pool by lazy {
        Http::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(Http) as ThreadPoolExecutor
    }

    /** Runs the main looper until no background call is pending and nothing is left to run. */
    fun settle(timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pool.activeCount == 0 && pool.queue.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle()
                if (pool.activeCount == 0 && pool.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle) return
            }
            Thread.sleep(10)
        }
        error("the app's background calls did not finish")
    }

    /** The visible texts under [view], in screen order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
