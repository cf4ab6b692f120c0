/*
 * Robolectric tests of the web screen. Pages cannot load here, so each test drives the WebView's
 * client, chrome client and download listener through Robolectric shadows and checks what the
 * screen does: session hand-off, progress and offline panel, back and home, file upload,
 * geolocation prompts and downloads. PostingWebView replaces the WebView's shadow to keep the POST
 * body. The activities the tests build are kept in a private list, destroyed after each test
 * before the site stops.
 */
package com.dalrario.imozana

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.site.Site

/** Keeps the WebView's POST, which Robolectric's WebView drops. */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    /**
     * Null until the screen posts; then holds the URL and body of the last post.
     */
    var posted: Pair<String, ByteArray>? = null
    /**
     * Records the post without loading anything, so a test can replay it itself.
     */
    @Implementation protected fun postUrl(url: String, data: ByteArray) { posted = url to data }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class WebTest {
    /**
     * Separate from the top-level built list, so destroyAll leaves these alone.
     */
    private val built = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val page get() = Client.route("dashboard")

    @Before fun up() { Site.start(); Robo.resetFileProvider() }
    @After fun down() { built.forEach { it.pause().stop().destroy() }; Site.stop() }

    /**
     * By default the screen opens the dashboard route.
     */
    private fun open(i: Intent = Intent().putExtra(WebActivity.EXTRA_URL, page)): WebActivity =
        Robolectric.buildActivity(WebActivity::class.java, i).setup().also { built += it }.get()
    private fun Activity.web() = findViewById<WebView>(R.id.web)
    private fun Activity.texts() = Robo.texts(window.decorView)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reports a failed load of the dashboard page to the screen's client, with error code -2 and
     * the description "offline".
     */
    private fun failed(web: WebView) = shadowOf(web).webViewClient.onReceivedError(web,
        Robo.request(page),
        object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })

    @Test fun signedInAppHandsItsSessionToTheSite() {
        // Signed out, the page URL is loaded as is. Signed in, the screen posts instead, and
        // posted!! fails if it did not.
        assertEquals(page, shadowOf(open().web()).lastLoadedUrl)
        Robo.signIn()
        val (url, body) = Shadow.extract<PostingWebView>(open().web()).posted!!
        // The WebView's part: post the body; the site opens a session and sends on to the page.
        val c = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the site's Location and Set-Cookie headers can be read
        // from this first response.
        c.instanceFollowRedirects = false
        c.doOutput = true
        c.outputStream.use { it.write(body) }
        assertEquals(page, c.getHeaderField("Location"))
        assertTrue(c.getHeaderField("Set-Cookie").startsWith("wordpress_logged_in_"))
    }

    @Test fun pageShowsTitleProgressRefreshAndOfflinePanel() {
        val a = open()
        val web = a.web()
        val chrome = shadowOf(web).webChromeClient
        val bar = a.findViewById<ProgressBar>(R.id.progress)
        shadowOf(web).webViewClient.onPageStarted(web, page, null)
        chrome.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE to 40, bar.visibility to bar.progress)
        chrome.onReceivedTitle(web, "Tableau de bord — Horizon Immo")
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Setting isRefreshing from code does not call the listener, so the private listener is
        // read by reflection and called as a pull would call it.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A pull reloads once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        failed(web)
        shadowOf(web).webViewClient.onPageFinished(web, page)
        assertEquals(View.GONE, bar.visibility)
        assertFalse(swipe.isRefreshing)
        // The shown title keeps only the part before the dash, and after the error the offline
        // panel follows it.
        assertEquals(listOf("Tableau de bord", a.getString(R.string.offline_title)), a.texts().take(2))
        a.click(R.id.offline_retry)
        // Retry is a second reload, and it hides the panel.
        assertEquals(2, shadowOf(web).reloadInvocations)
        assertFalse(a.getString(R.string.offline_title) in a.texts())
    }

    @Test fun backFollowsHistoryUnlessOfflineAndHomeGoesHome() {
        val a = open()
        shadowOf(a.web()).setCanGoBack(true)
        a.click(R.id.bar_back)
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        failed(a.web())
        // After a load error, back no longer follows history: goBack stays at one and home is
        // started instead.
        a.click(R.id.bar_back)
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val b = open()
        b.click(R.id.bar_home)
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Both back-to-home and the home button finish the web screen.
        assertTrue(a.isFinishing && b.isFinishing)
    }

    @Test fun uploadOffersThePickerAndTheCamera() {
        // Registers a resolvable camera app, so the chooser can offer a capture intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } })
        val a = open()
        val web = a.web()
        var got: List<Uri>? = null
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Each call opens the chooser, which must be accepted, and returns the intent started for
        // result; the callback stores the URIs it receives.
        fun choose(): Intent {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { got = it?.toList() }, params))
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        val chooser = choose()
        // The picker is the chooser's wrapped intent: get content, images only.
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        val doc = Uri.parse("content://docs/1")
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(listOf(doc), got)
        // The camera app writes the photo where the snap intent says.
        val camera = choose()
        // The capture intent is the chooser's first initial intent, and its output URI is what the
        // callback should get back.
        val snap = camera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = snap.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(a.cacheDir, "photos/" + photo.lastPathSegment).writeBytes(byteArrayOf(1))
        // The camera returns no data, so the URI must come from the output the screen set.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), got)
    }

    @Test fun geolocationIsAskedForSitePagesOnly() {
        val a = open()
        val answers = mutableListOf<Pair<String, Boolean>>()
        val cb = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        val chrome = shadowOf(a.web()).webChromeClient
        // A foreign origin is refused at once, without a permission request; the site's own origin
        // waits for the fine location answer.
        chrome.onGeolocationPermissionsShowPrompt("https://ailleurs.example", cb)
        chrome.onGeolocationPermissionsShowPrompt(Site.url, cb)
        assertEquals(listOf("https://ailleurs.example" to false), answers)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // With the first result granted and the second denied, the site origin is still answered
        // true.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(Site.url to true, answers.last())
    }

    @Test fun downloadsGoToTheDownloadManagerWithTheSiteCookies() {
        val url = Site.url + "media/recu-12.pdf"
        // download starts a new web screen for the URL, which is opened here from the started
        // intent.
        WebActivity.download(open(), url)
        val a = open(shadowOf(app).nextStartedActivity)
        // The listener hands the file to DownloadManager, with its name as title and the site's
        // cookies in the request, then shows a toast and finishes the screen.
        shadowOf(a.web()).downloadListener.onDownloadStart(url, "UA", null, "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(url) to "recu-12.pdf", req.uri to req.title)
        assertTrue(req.requestHeaders.any { it.first == "Cookie" && "imozana_app=1" in it.second })
        assertEquals(a.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
