/*
 * Checks the image loader's three sources in turn: the site's media, its memory cache and its disk
 * copy. The first cover is loaded by a catalogue card. The site is then stopped, so later loads of
 * the same URL can only come from a cache. The helper keeps settling because Images decodes on its
 * own pool, which settle does not watch.
 */
package com.dalrario.imozana

import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    @Before fun up() { Site.start() }
    @After fun down() { destroyAll(); Site.stop() }

    /** The bitmap [v] shows once Images has delivered it (its own pool, so settle until then). */
    private fun bitmap(v: ImageView): android.graphics.Bitmap? {
        var n = 0
        // Gives up after 300 settles. A view still empty then yields null, which fails the
        // assertion.
        while (v.drawable == null && n++ < 300) Robo.settle()
        return (v.drawable as? BitmapDrawable)?.bitmap
    }

    @Test fun coverFromMediaThenMemoryThenDisk() {
        val a = start(ExploreActivity::class.java)
        val first = bitmap(a.row("Villa Almadies").findViewById(R.id.card_image))
        assertNotNull(first)
        Site.stop()
        val url = Site.url + "media/villa.png"
        val fromMemory = ImageView(a).also { Images.load(it, url) }
        // With the site down, the same Bitmap object comes back at once, so it was served from
        // memory.
        assertSame(first, (fromMemory.drawable as BitmapDrawable).bitmap)
        (Images::class.java.getDeclaredField("memory").apply { isAccessible = true }.get(Images) as LruCache<*, *>).evictAll()
        assertNotNull(bitmap(ImageView(a).also { Images.load(it, url) }))
    }
}
