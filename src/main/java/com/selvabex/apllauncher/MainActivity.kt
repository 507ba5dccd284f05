package com.selvabex.apllauncher

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Le lanceur lui-même : la page web dans un cadre 16/9 centré sur fond noir.
 * Les touches matérielles passent d'abord par la page.
 */
class MainActivity : Activity(), Bridge.Host {

    @Volatile private var editing = false  // champ de saisie actif : le clavier virtuel suit
    override fun setEditing(on: Boolean) {
        editing = on
        runOnUiThread {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // Keyboard calls run on the UI thread. Once the WebView is destroyed, nothing happens.
            val w = web ?: return@runOnUiThread
            // The view must have focus before showSoftInput can show the keyboard.
            if (on) { if (!w.hasFocus()) w.requestFocus(); imm.showSoftInput(w, InputMethodManager.SHOW_IMPLICIT) }
            else imm.hideSoftInputFromWindow(w.windowToken, 0)
        }
    }
    private var web: WebView? = null
    // Action de départ de l'intent, gardée jusqu'à ce que la page l'ait lue (takeAction)
    @Volatile private var pendingAction: String? = null
    private var packages: BroadcastReceiver? = null

    // Cadre 16/9 centré sur fond noir
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Instance unique : l'ancienne activité se ferme
        current?.takeIf { it !== this }?.finish()
        // Set before the WebView exists, so events and pressKey reach this instance.
        current = this
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val canvas = FrameLayout(this)
        root.addView(canvas, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        root.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val w = r - l; val h = b - t
            if (w > 0 && h > 0) {
                // For 1920x1200: cw = min(1920, 2133) = 1920, ch = min(1200, 1080) = 1080. For
                // 1080x1920: cw = 1080, ch = round(607.5) = 608.
                val cw = minOf(w, Math.round(h * 16f / 9f))
                val ch = minOf(h, Math.round(cw * 9f / 16f))
                val lp = canvas.layoutParams as FrameLayout.LayoutParams
                // Params change only when the size differs, so the posted update does not trigger
                // endless layout passes.
                if (lp.width != cw || lp.height != ch) {
                    lp.width = cw; lp.height = ch; lp.gravity = Gravity.CENTER
                    // Posted so the change applies after the current layout pass rather than
                    // during it.
                    canvas.post { canvas.layoutParams = lp }
                }
            }
        }
        // Action de départ, lue par la page via takeAction()
        pendingAction = intent?.getStringExtra(EXTRA_ACTION)
        web = Web.create(this, "file:///android_asset/app/index.html", Bridge(this, this)).apply {
            canvas.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)
        // Focus lets hardware keys reach the WebView.
        web!!.requestFocus()
        watchPackages()
    }

    /** Action de départ consommée au passage */
    fun takeAction(): String { val a = pendingAction.orEmpty(); pendingAction = null; return a }

    /** Recharge la page */
    fun reloadPage() { web?.reload() }


    /**
     * Nouvel intent : une action est transmise à la page ; sinon l'accueil
     * (catégorie HOME ou apl_home) lui envoie l'événement home.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent then returns the latest intent, not the one that created the activity.
        setIntent(intent)
        Overlay.hide()
        val action = intent.getStringExtra(EXTRA_ACTION)
        // An action wins. A home intent that carries an action does not send the home event.
        if (action != null) Web.event(web, "action", JSONObject.quote(action))
        else if (intent.hasCategory(Intent.CATEGORY_HOME) || intent.getBooleanExtra(EXTRA_HOME, false))
            Web.event(web, "home", null)
    }

    /** Les touches passent d'abord par la page, sauf pendant la saisie (Retour excepté) */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // While editing, keys other than Back go straight to the focused field. Back still goes to
        // the page first.
        if (editing && e.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e)
        if (Web.dispatch(web, e)) return true
        return super.dispatchKeyEvent(e)
    }

    /** Paquet ajouté, retiré ou modifié : la page est prévenue ; le nôtre est ignoré */
    private fun watchPackages() {
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED); addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Changes to this app's own package are not reported.
                if (i.data?.schemeSpecificPart == packageName) return
                Web.event(web, "packages", null)
            }
        }
        // From API 33 a runtime receiver must declare whether it is exported. Package broadcasts
        // come from the system, so it is not exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(r, f)
        packages = r
    }

    // résultat de la demande du rôle d'accueil
    @Deprecated("Android's own result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_HOME) Web.event(web, "homeRole", if (resultCode == RESULT_OK) "true" else "false")
    }

    /**
     * The overlay is hidden whenever APL comes to front.
     */
    override fun onResume() { super.onResume(); resumed = true; Overlay.hide(); web?.onResume() }
    override fun onPause() { super.onPause(); resumed = false; web?.onPause() }

    override fun onDestroy() {
        // A failure to unregister is ignored so destruction continues.
        packages?.let { try { unregisterReceiver(it) } catch (e: Exception) {} }
        // The JavaScript interface is removed before the WebView is destroyed.
        web?.apply { removeJavascriptInterface("APLAndroid")
            destroy() }; web = null
        // Cleared only if no newer instance has replaced this one.
        if (current === this) current = null
        super.onDestroy()
    }

    @Deprecated("Back goes to the page (dispatchKeyEvent): a launcher never closes")
    override fun onBackPressed() {}

    override fun web(): WebView? = web

    companion object {
        // Action transmise à la page
        const val EXTRA_ACTION = "apl_action"
        // Marque de l'accueil : la page reçoit l'événement home
        const val EXTRA_HOME = "apl_home"
        const val REQUEST_HOME = 7
        // Instance vivante
        @Volatile var current: MainActivity? = null
        // Activité au premier plan
        @Volatile var resumed = false

        /** Touche simulée (appui puis relâche) envoyée à la page */
        fun pressKey(code: Int) {
            val c = current ?: return
            // keydown and keyup go in one main-thread task, always in that order.
            Web.onMain { Web.sendKey(c.web, "keydown", code, false); Web.sendKey(c.web, "keyup", code, false) }
        }

        /** Événement transmis à la page, si l'activité existe */
        fun event(name: String, json: String?) { current?.let { Web.event(it.web, name, json) } }

    }
}
