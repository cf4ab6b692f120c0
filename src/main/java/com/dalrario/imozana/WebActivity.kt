/*
 * Hosts one WebView that shows site pages and sends every other address out of it. onCreate picks
 * the start URL from the extras or the launch data and rejects non-site addresses. It then wires
 * the page and chrome clients and either restores saved WebView state or calls load, which first
 * POSTs a session body when a signed-in user has no web session. Each main-frame navigation passes
 * through route, which keeps it in the WebView, opens a native screen or hands it to Ui.
 * File-chooser and geolocation callbacks are parked in fields until onActivityResult or
 * onRequestPermissionsResult answers them once.
 */
package com.dalrario.imozana

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.json.JSONObject

/**
 * Implementing AppBridge.Host lets the bridge object that is exposed to page scripts as ImozanaApp
 * call openNative, share and setTheme on this activity.
 */
class WebActivity : BaseActivity(), AppBridge.Host {

    /**
     * These views stay uninitialized when onCreate finishes early, which is why the lifecycle
     * overrides check web.isInitialized before using it.
     */
    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var offline: View

    /**
     * startUrl is the fallback for retry when no real page is loaded yet, and for the relaunch
     * after a render crash.
     */
    private var startUrl: String = ""
    /**
     * When fixedTitle is non-null, page titles never replace the toolbar text.
     */
    private var fixedTitle: String? = null
    /**
     * In the login flow the WebView has no back history, no session POST and no link handoff, and
     * the activity closes once sign-in succeeds.
     */
    private var loginFlow = false
    private var downloadOnly = false
    /**
     * onReceivedError sets this flag, and a new load or page start clears it. It keeps the offline
     * panel visible, because onPageFinished also runs after a failed load.
     */
    private var mainFrameFailed = false

    /**
     * fileCallback is the pending chooser callback. Every path answers it once, with null when
     * nothing is picked, and then clears it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * fileChooser sets this photo target only when a camera app resolves, and chosenFiles consumes
     * it.
     */
    private var cameraFile: File? = null
    /**
     * These two fields hold a geolocation prompt that is waiting for the runtime permission
     * result.
     */
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val launch = intent.data
        // A fresh launch from a link, with no saved state and no URL extra, is first offered to
        // openExploreLink. If that handles it, the activity closes before inflating any views.
        if (savedInstanceState == null &&
            intent.getStringExtra(EXTRA_URL) == null &&
            launch != null &&
            openExploreLink(launch)
        ) {
            finish()
            return
        }

        setContentView(R.layout.activity_web)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)
        titleView = findViewById(R.id.bar_title)
        offline = findViewById(R.id.offline)

        systemBars(
            findViewById(R.id.root), findViewById(R.id.toolbar),
            findViewById(R.id.content), onPrimaryIsDark,
        )

        // The start URL comes from the explicit extra first, then the launch data, then the
        // dashboard route.
        startUrl = intent.getStringExtra(EXTRA_URL)
            ?: intent.data?.toString()
            ?: Client.route("dashboard")
        // Only site pages are shown here; other web addresses go to the browser.
        val target = Uri.parse(startUrl)
        // Only the custom scheme or an internal http(s) address goes on. An external https link
        // goes to Ui.openExternal before the activity closes, and any other scheme just closes it.
        if (!target.scheme.equals(Auth.SCHEME, ignoreCase = true) &&
            !(Client.isHttp(target) && Client.isInternal(target))
        ) {
            if (Client.isHttp(target)) Ui.openExternal(this, target)
            finish()
            return
        }
        // The title is the explicit extra if given. Otherwise it is the label of the user's menu
        // entry whose url Client.samePage matches to the start page. If neither exists it stays
        // null, and page titles fill the toolbar.
        fixedTitle = intent.getStringExtra(EXTRA_TITLE) ?: Store.me()?.menu
            ?.firstOrNull { Client.samePage(it.url, startUrl) }
            ?.label
        loginFlow = intent.getBooleanExtra(EXTRA_LOGIN, false)
        downloadOnly = intent.getBooleanExtra(EXTRA_DOWNLOAD, false)

        titleView.text = fixedTitle ?: getString(R.string.loading)

        findViewById<ImageButton>(R.id.bar_back).setOnClickListener { onBack() }
        findViewById<ImageButton>(R.id.bar_home).setOnClickListener { goHome() }
        findViewById<View>(R.id.offline_retry).setOnClickListener { retry() }

        swipe.setColorSchemeColors(getColor(R.color.brand_primary))
        // Pull-to-refresh starts only while the page is scrolled to the top; below that, the
        // gesture scrolls the page.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        swipe.setOnRefreshListener { web.reload() }

        // Cookies and the bridge are set up before the first load below, so the first page already
        // sees them.
        WebSetup.configure(web)
        Theme.syncCookies(isNight())
        web.addJavascriptInterface(AppBridge(this), AppBridge.NAME)
        web.webViewClient = PageClient()
        web.webChromeClient = Chrome()
        // Every WebView download goes to download(); the ignored argument is the content length.
        web.setDownloadListener { url, ua, disposition, mime, _ ->
            download(url, ua, disposition, mime)
        }

        // restoreState returns null when the bundle holds no usable state, and then a fresh load
        // runs.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            load(startUrl)
        }
    }

    private fun load(url: String) {
        mainFrameFailed = false
        // An empty configured session link counts as missing and falls back to the app-session
        // route.
        val session = Store.config()?.link("session")
            ?.ifEmpty { null }
            ?: Client.route("app-session")
        // Signed-in users without a web session get it established via a POST first.
        val body = if (Auth.loggedIn && Client.isSite(Uri.parse(url)) &&
            !Auth.hasWebSession() && !loginFlow
        ) Auth.sessionPostBody(url) else null

        // In the POST branch the WebView never loads url directly; url is only passed to
        // Auth.sessionPostBody.
        if (body != null) web.postUrl(session, body)
        else web.loadUrl(url)
    }

    private fun retry() {
        offline.visibility = View.GONE
        val currentUrl = web.url
        // reload has nothing useful to repeat before a real page exists, so a null, empty or
        // about:blank URL starts over from startUrl.
        if (currentUrl.isNullOrEmpty() || currentUrl == "about:blank") load(startUrl)
        else web.reload()
    }

    private fun goHome() {
        Screens.open(this, "home")
        finish()
    }

    override fun onBack() {
        when {
            // Page history is used only while the offline panel is hidden and outside the login
            // flow. A task root goes home instead of closing to nothing.
            web.canGoBack() && offline.visibility != View.VISIBLE && !loginFlow -> web.goBack()
            isTaskRoot -> goHome()
            else -> finish()
        }
    }

    // Returns true when the URL is handled outside the WebView.
    private fun route(uri: Uri, redirect: Boolean, gesture: Boolean): Boolean {
        val scheme = uri.scheme
        when {
            scheme.equals(Auth.SCHEME, ignoreCase = true) -> {
                when (uri.host) {
                    "native" -> openNative(
                        uri.pathSegments.firstOrNull().orEmpty(),
                        uri.queryToJson().toString(),
                    )
                    "auth" -> onAuthCallback(uri)
                }
                return true
            }
            Client.isHttp(uri) -> {
                if (Client.isInternal(uri)) {
                    // Internal pages load in the WebView unless the load is a user tap that is not
                    // a redirect, outside the login flow. openExploreLink then decides, and its
                    // false lets the WebView load the page.
                    if (!gesture || redirect || loginFlow) return false
                    return openExploreLink(uri)
                }
                // An external page, whether tapped, redirected or script-driven, goes to
                // Ui.openExternal, so no outside page runs with the bridge and scheme routing.
                Ui.openExternal(this, uri)
                return true
            }
            // about, blob and data URLs stay in the WebView. Any other scheme, such as tel or
            // mailto, goes to Ui.openExternal and is consumed.
            scheme.equals("about", true) -> return false
            scheme.equals("blob", true) -> return false
            scheme.equals("data", true) -> return false
            else -> {
                Ui.openExternal(this, uri)
                return true
            }
        }
    }

    /**
     * Each parameter name maps to getQueryParameter's first value as a string, so a repeated key
     * keeps only its first value.
     */
    private fun Uri.queryToJson(): JSONObject = JSONObject().also { json ->
        queryParameterNames.forEach { json.put(it, getQueryParameter(it)) }
    }

    private fun onAuthCallback(uri: Uri) {
        progress.visibility = View.VISIBLE
        Auth.handleCallback(uri) { ok ->
            progress.visibility = View.GONE
            // The auth result can arrive after the activity has started closing, so the UI work is
            // skipped in that case.
            if (isFinishing || isDestroyed) return@handleCallback
            if (!ok) {
                Ui.toast(this, R.string.sign_in_failed)
                // A failed sign-in in the login flow reloads the login page so the user can try
                // again.
                if (loginFlow) web.loadUrl(Auth.loginUrl())
                return@handleCallback
            }
            Ui.toast(this, R.string.signed_in)
            HomeActivity.dataChanged()
            if (loginFlow) finish() else web.loadUrl(Client.route("dashboard"))
        }
    }

    /**
     * This flag stops overlapping app/me checks when the login page finishes loading more than
     * once.
     */
    private var checkingSession = false

    /**
     * The check runs only when the app considers itself signed in and the page URL contains the
     * web login path. An unauthorized reply shows a toast and goes home; a null reply is ignored.
     */
    private fun verifySessionIfLoginPage(url: String) {
        if (!Auth.loggedIn || checkingSession || loginFlow) return
        if ("/imozana-login" !in url) return
        checkingSession = true
        Http.background({ Http.request("GET", "app/me") }) { res ->
            checkingSession = false
            if (res != null && res.unauthorized) {
                Ui.toast(this, R.string.signed_out)
                goHome()
            }
        }
    }

    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // Subframe navigations always load inside the WebView without routing.
            if (!request.isForMainFrame) return false
            // isRedirect exists only from API N, so older devices treat every request as not a
            // redirect.
            return route(request.url, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect, request.hasGesture())
        }

        @Deprecated("Android 6")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // This overload has no frame or gesture data, so every URL is routed as a user tap
            // that is not a redirect.
            return route(Uri.parse(url), false, true)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // A custom-scheme URL that reaches page start, for example through a server redirect,
            // is stopped and routed. The scheme branch of route ignores the redirect and gesture
            // flags.
            if (url.startsWith("${Auth.SCHEME}://")) {
                view.stopLoading()
                route(Uri.parse(url), true, false)
                return
            }
            mainFrameFailed = false
            progress.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            progress.visibility = View.GONE
            swipe.isRefreshing = false
            if (!mainFrameFailed) offline.visibility = View.GONE
            // flush writes cookies to storage so the session survives the process.
            CookieManager.getInstance().flush()
            // If the web page holds a session but the app is signed out, the app adopts that
            // session; in the login flow a successful sync closes the activity.
            if (!Auth.loggedIn && Auth.hasWebSession()) {
                Auth.syncFromWebSession { ok ->
                    if (ok) {
                        HomeActivity.dataChanged()
                        if (loginFlow && !isFinishing) finish()
                    }
                }
            }
            verifySessionIfLoginPage(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            // Errors for custom-scheme URLs are ignored because route already handles those URLs.
            if (request.url.scheme.equals(Auth.SCHEME, ignoreCase = true)) return
            mainFrameFailed = true
            swipe.isRefreshing = false
            offline.visibility = View.VISIBLE
        }

        /**
         * Returning true tells WebView the crash is handled, so the app process is not killed. The
         * dead view is removed and destroyed, and a copy of the intent is relaunched with the last
         * URL as EXTRA_URL, which outranks launch data in onCreate.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            val lastUrl = view.url ?: startUrl
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            val again = Intent(intent).putExtra(EXTRA_URL, lastUrl)
            finish()
            startActivity(again)
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progress.progress = newProgress
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            if (fixedTitle == null && !title.isNullOrBlank() && !title.startsWith("http")) {
                // The first segment of the title is kept, so "Courses | Site" becomes "Courses".
                // Titles starting with http are bare URLs and are skipped.
                titleView.text = title.split(" — ", " – ", " | ").first().trim()
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) {
            // Origins that are not internal are denied without a prompt. A grant always passes
            // retain=false, so WebView asks again on the next request.
            if (!Client.isInternal(Uri.parse(origin))) {
                callback.invoke(origin, false, false)
                return
            }
            if (hasLocationPermission()) {
                callback.invoke(origin, true, false)
                askLocationServices()
                return
            }
            // An older parked prompt is denied before it is replaced, so none is left unanswered.
            geoCallback?.invoke(geoOrigin, false, false)
            geoOrigin = origin
            geoCallback = callback
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQ_LOCATION,
            )
        }

        override fun onGeolocationPermissionsHidePrompt() {
            // WebView has withdrawn its prompt, so the parked callback is dropped without being
            // answered.
            geoCallback = null
            geoOrigin = null
        }

        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: WebChromeClient.FileChooserParams,
        ): Boolean {
            // An unanswered earlier chooser gets null before the new callback is stored.
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            return try {
                startActivityForResult(fileChooser(params), REQ_FILE)
                true
            } catch (e: Exception) {
                // The callback is not kept if no chooser could start, and false goes back to
                // WebView.
                fileCallback = null
                cameraFile = null
                false
            }
        }

        /**
         * No popup windows are ever created; such requests are declined.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean = false
    }

    private fun fileChooser(params: WebChromeClient.FileChooserParams): Intent {
        val exts = params.acceptTypes.orEmpty()
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .mapNotNull { ext ->
                when {
                    ext.startsWith(".") -> MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(ext.removePrefix("."))
                        ?: if (ext == ".heic") "image/heic" else null
                    ext.contains('/') -> ext
                    else -> null
                }
            }
            .distinct()

        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
        when (exts.size) {
            0 -> pick.type = "*/*"
            1 -> pick.type = exts[0]
            else -> {
                pick.type = if (exts.all { it.startsWith("image/") }) "image/*" else "*/*"
                pick.putExtra(Intent.EXTRA_MIME_TYPES, exts.toTypedArray())
            }
        }
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        val chooser = Intent.createChooser(pick, params.title ?: getString(R.string.choose_file))
        cameraFile = null
        // Offer the camera only when images are acceptable.
        if (exts.isEmpty() || exts.any { it.startsWith("image/") }) {
            runCatching {
                val dir = File(cacheDir, "photos").apply { mkdirs() }
                val file = File(dir, "envoi-${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(this, "com.dalrario.imozana.files", file)
                val snap = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                if (snap.resolveActivity(packageManager) != null) {
                    cameraFile = file
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(snap))
                }
            }
        }
        return chooser
    }

    private fun chosenFiles(resultCode: Int, data: Intent?): Array<Uri>? {
        // cameraFile is taken and cleared first, so it is reset on every return path.
        val camera = cameraFile
        cameraFile = null
        if (resultCode != Activity.RESULT_OK) {
            camera?.delete()
            return null
        }

        val clip = data?.clipData
        if (clip != null && clip.itemCount > 0) {
            // Results are checked in order: multi-select clip items first, then a single data URI,
            // which deletes the unused photo, then the camera photo.
            return Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
        }
        data?.data?.let {
            camera?.delete()
            return arrayOf(it)
        }
        // A zero-length photo means nothing was written, so the result is null and the page gets
        // no file.
        if (camera != null && camera.length() > 0) {
            return arrayOf(FileProvider.getUriForFile(this, "com.dalrario.imozana.files", camera))
        }
        return null
    }

    private fun hasLocationPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_LOCATION) return

        val granted = hasLocationPermission()
        // The parked prompt is answered from the permission state now held rather than from
        // grantResults, so either fine or coarse location counts.
        geoCallback?.invoke(geoOrigin, granted, false)
        geoCallback = null
        geoOrigin = null
        if (granted) {
            askLocationServices()
        } else if (grantResults.isEmpty()) {
            Ui.toast(this, getString(R.string.location_denied))
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            AlertDialog.Builder(this)
                .setTitle(R.string.location_title)
                .setMessage(R.string.location_blocked)
                .setPositiveButton(R.string.open_settings) { _, _ ->
                    runCatching {
                        startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null)),
                        )
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            Ui.toast(this, getString(R.string.location_denied))
        }
    }

    private fun askLocationServices() {
        val locations = getSystemService(LocationManager::class.java) ?: return
        // From API P a single flag reports location; older versions count it as on when either GPS
        // or network is enabled.
        val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locations.isLocationEnabled
        } else {
            locations.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
        if (enabled) return

        AlertDialog.Builder(this)
            .setTitle(R.string.location_title)
            .setMessage(R.string.location_off)
            .setPositiveButton(R.string.location_enable) { _, _ ->
                runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only file-chooser results are handled here; all other request codes go to super.
        if (requestCode == REQ_FILE) {
            fileCallback?.onReceiveValue(chosenFiles(resultCode, data))
            fileCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun openNative(screen: String, argsJson: String) {
        // Malformed JSON becomes null args instead of throwing, and an unknown screen shows a
        // toast.
        val args = runCatching { JSONObject(argsJson) }.getOrNull()
        if (!Screens.open(this, screen, args)) Ui.toast(this, R.string.feature_unavailable)
    }

    override fun share(text: String, url: String) = Ui.share(this, text, url)

    override fun setTheme(pref: String) {
        Store.themePref = pref
        themeApplied = pref
        Theme.syncCookies(
            when {
                pref == "dark" -> true
                pref == "light" -> false
                else -> (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            },
        )
    }

    private fun download(url: String, ua: String, disposition: String?, mime: String?) {
        val uri = Uri.parse(url)
        // Non-http downloads such as blob or data return here before the downloadOnly check, so
        // the activity stays open.
        if (!Client.isHttp(uri)) return

        try {
            val name = URLUtil.guessFileName(url, disposition, mime)
            val request = DownloadManager.Request(uri)
                .setMimeType(mime)
                .addRequestHeader("User-Agent", ua)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The page's cookies and user agent are copied onto the request so the download
            // carries the same session.
            val cookies = CookieManager.getInstance().getCookie(url)
            if (cookies != null) request.addRequestHeader("Cookie", cookies)

            // From API Q the file goes to the public Downloads folder; older versions use the
            // app's own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
            }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Ui.toast(this, R.string.download_started)
        } catch (e: Exception) {
            // If setting up or queuing the download throws, the URL goes to Ui.openExternal
            // instead. Either outcome then closes a download-only activity.
            Ui.openExternal(this, uri)
        }
        if (downloadOnly) finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::web.isInitialized) web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (::web.isInitialized) web.onResume()
    }

    override fun onPause() {
        if (::web.isInitialized) web.onPause()
        super.onPause()
    }

    /**
     * A pending chooser gets null, and the WebView is detached and stopped before it is destroyed.
     */
    override fun onDestroy() {
        if (::web.isInitialized) {
            fileCallback?.onReceiveValue(null)
            (web.parent as? ViewGroup)?.removeView(web)
            web.stopLoading()
            web.destroy()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_LOGIN = "login"
        const val EXTRA_DOWNLOAD = "download"

        /**
         * These request codes tell file-chooser results apart from location-permission results.
         */
        private const val REQ_FILE = 41
        private const val REQ_LOCATION = 42

        /**
         * A null title lets onCreate derive the toolbar title from the menu or the page.
         */
        fun open(ctx: Context, url: String, title: String? = null, login: Boolean = false) {
            ctx.startActivity(
                Intent(ctx, WebActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_LOGIN, login),
            )
        }

        /**
         * login opens the login URL in the login flow, with the sign-in title.
         */
        fun login(ctx: Context) = open(ctx, Auth.loginUrl(), ctx.getString(R.string.sign_in), true)

        /**
         * download opens the URL with the download-only flag, so the activity closes after the
         * download attempt.
         */
        fun download(ctx: Context, url: String) = ctx.startActivity(
            Intent(ctx, WebActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, ctx.getString(R.string.document))
                .putExtra(EXTRA_DOWNLOAD, true),
        )
    }
}
