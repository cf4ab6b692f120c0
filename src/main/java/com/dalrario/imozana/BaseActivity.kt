package com.dalrario.imozana

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/**
 * Socle commun aux écrans : liaison explicite des vues, insets système
 * (barres et clavier), thème et navigation retour Android 13+.
 */
abstract class BaseActivity : Activity() {
    private var backCallback: OnBackInvokedCallback? = null
    protected var bottomInset: Int = 0
        private set
    // Le thème dont cet écran a été construit : si le réglage change en
    // tâche de fond, onResume le détecte et rebâtit l'écran.
    protected var themeApplied: String = "auto"

    /** Appelée quand l'inset bas change (clavier ouvert/fermé). */
    protected open fun onInsetsChanged() {}

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Ui.localized(base))
    }

    protected fun isNight(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    override fun onCreate(savedInstanceState: Bundle?) {
        themeApplied = Store.themePref
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 33) {
            val cb = OnBackInvokedCallback { onBack() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb,
            )
            backCallback = cb
        }
    }

    override fun onResume() {
        super.onResume()
        // Si le thème a changé depuis la construction, l'écran est rebâti.
        if (themeApplied != Store.themePref) recreate()
    }

    /** Menu de choix du thème. */
    protected fun chooseTheme() {
        val prefs = Theme.ALL
        val labels = arrayOf(getString(R.string.theme_auto),
            getString(R.string.theme_light), getString(R.string.theme_dark))
        AlertDialog.Builder(this)
            .setTitle(R.string.theme)
            .setSingleChoiceItems(labels, prefs.indexOf(Store.themePref).coerceAtLeast(0)) { d, i ->
                d.dismiss()
                if (prefs[i] != Store.themePref) {
                    Store.themePref = prefs[i]
                    recreate()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        super.onDestroy()
    }

    /** Retour système — surchargeable. */
    open fun onBack() = finish()

    @Deprecated("Android 12 et moins")
    override fun onBackPressed() = onBack()

    /** Bord‑à‑bord : la barre supérieure et la nav flottante repoussées par les
     *  insets, icônes système selon le mode sombre. */
    protected fun systemBars(
        root: android.view.View,
        top: android.view.View?,
        bottom: android.view.View?,
        lightBars: Boolean,
    ) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            // Barres transparentes, sans voile de contraste imposé par le système.
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.TRANSPARENT
            @Suppress("DEPRECATION")
            window.navigationBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
            // Icônes selon le mode système (sombre si thème clair).
            @Suppress("DEPRECATION")
            window.insetsController?.setSystemBarsAppearance(
                (if (lightBars) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0) or
                    (if (!isNight()) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0),
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
            val topPad = top?.paddingTop ?: 0
            val bottomPad = bottom?.paddingBottom ?: 0
            root.setOnApplyWindowInsetsListener { _, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                val ime = insets.getInsets(WindowInsets.Type.ime())
                top?.setPadding(top.paddingLeft, bars.top + topPad,
                    top.paddingRight, top.paddingBottom)
                bottom?.setPadding(bottom.paddingLeft, bottom.paddingTop,
                    bottom.paddingRight, maxOf(bars.bottom, ime.bottom) + bottomPad)
                // Barres latérales (paysage) : marges gauche/droite.
                root.setPadding(bars.left, 0, bars.right, 0)
                bottomInset = maxOf(bars.bottom, ime.bottom)
                onInsetsChanged()
                insets
            }
            root.requestApplyInsets()
        } else {
            // < 30 : icônes sombres dans la barre d'état si lightBars.
            if (lightBars) {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or
                    android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /** Immersif plein écran : masque/restaure les barres. */
    protected fun immersive(on: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) {
            val c = window.insetsController ?: return
            if (on) {
                c.hide(WindowInsets.Type.systemBars())
                c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                c.show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (on) {
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else 0
        }
    }

    /** La couleur sur fond primary est-elle sombre ? Permet d'adapter la pastille du
     *  bouton icône primary. */
    protected val onPrimaryIsDark: Boolean
        get() = !Ui.isLight(getColor(R.color.brand_on_primary))

    /**
     * Barre supérieure commune : titre, retour et — quand [showHome] —
     * l'accès à l'accueil. Renvoie le bouton d'action droit, que la page
     * configure au besoin.
     */
    protected fun toolbar(title: CharSequence, showHome: Boolean = true): android.widget.ImageButton {
        findViewById<TextView>(R.id.bar_title).text = title
        findViewById<android.widget.ImageButton>(R.id.bar_back)
            .setOnClickListener { onBack() }
        findViewById<android.widget.ImageButton>(R.id.bar_home).apply {
            visibility = if (showHome) android.view.View.VISIBLE else android.view.View.GONE
            setOnClickListener { Screens.open(this@BaseActivity, "home"); finish() }
        }
        return findViewById(R.id.bar_action)
    }
}
