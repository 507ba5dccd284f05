package com.selvabex.apllauncher

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject

/**
 * Service d'accessibilité : touches Accueil et lecture/pause, suivi de
 * l'appli au premier plan, liste des applis récentes et fermeture des
 * applis restées en arrière-plan.
 */
class KeyService : AccessibilityService() {

    private val h = Handler(Looper.getMainLooper())
    private var ownHomeUntil = 0L  // après notre propre geste d'accueil, la touche Accueil n'est plus interceptée jusqu'à cet uptime
    private var homes: Set<String> = emptySet()  // paquets des autres lanceurs installés
    // uptime auquel chaque appli a quitté le premier plan
    private val leftAt = HashMap<String, Long>()
    // activity réelle ou non, par composant : WINDOW_STATE_CHANGED arrive aussi
    // pour des fenêtres qui ne sont pas des activities (clavier…)
    private val activities = HashMap<String, Boolean>()
    private fun isActivity(pkg: String, cls: String): Boolean {
        val key = "$pkg/$cls"
        // Results are cached per component, negative ones too, so the package manager is asked
        // once per component.
        activities[key]?.let { return it }
        // A failed lookup, such as a class that is not an activity of that package, counts as no
        // activity.
        val ok = try { packageManager.getActivityInfo(ComponentName(pkg, cls), 0); true }
                 catch (e: Exception) { false }
        activities[key] = ok
        return ok
    }

    // "0" : pas de retour sur APL quand un autre lanceur passe au premier plan
    private fun homeReturn() = (Bridge.prefs(this).getString("homeReturn", "") ?: "") != "0"

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // Filled only on connection, so a launcher installed later is not in the set until the
        // service reconnects.
        homes = AppList.otherHomes(this).map { it.packageName }.toSet()
        // Starts the check that runs every minute. onDestroy cancels it along with every other
        // callback on h.
        h.postDelayed(idleCheck, 60_000)
        MainActivity.event("accessibility", "true")
        Log.i("APL", "key service on (other launchers: $homes)")
    }

    override fun onDestroy() { instance = null; h.removeCallbacksAndMessages(null); Overlay.destroy(); MainActivity.event("accessibility", "false"); super.onDestroy() }

    /** Premier plan : suit l'appli active et tient la liste des applis récentes */
    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        if (e.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = e.packageName?.toString() ?: return
        // WINDOW_STATE_CHANGED couvre aussi d'autres fenêtres : seul un vrai
        // changement d'activity touche le premier plan
        val cls = e.className?.toString() ?: return
        // A repeat event from the front package, or a window that is not an activity, leaves
        // front, leftAt and the recent list unchanged.
        if (pkg == front || !isActivity(pkg, cls)) return
        val now = SystemClock.uptimeMillis()
        // The app being left is stamped. The new front app loses its stamp, so closeIdle never
        // targets it.
        if (front.isNotEmpty()) leftAt[front] = now
        leftAt.remove(pkg)
        front = pkg
        // Applis récentes, hors lanceurs et APL, plafonnées à 12
        // (synchronisé : recent() la copie sous le même verrou)
        if (pkg != packageName && pkg !in homes) synchronized(recentApps) {
            // Removing the package before inserting it keeps each package once, most recent first.
            // For example, [a,b,c] with b coming to front gives [b,a,c].
            recentApps.remove(pkg); recentApps.add(0, pkg)
            while (recentApps.size > 12) recentApps.removeAt(recentApps.size - 1)
        }
        // After this event, another launcher is covered only if it is still in front 120 ms later.
        // If the user has moved on, nothing is reopened.
        MainActivity.event("front", JSONObject.quote(pkg))
        // Un autre lanceur passe devant : on repasse devant, sauf accueil stock
        // autorisé, et seulement s'il est toujours au premier plan après le délai
        if (pkg in homes && catchHome(this) && now > stockUntil && homeReturn()) h.postDelayed({ if (front == pkg) openLauncher(true) }, 120)
    }

    // Ouvre APL ; home : marque apl_home pour la page
    private fun openLauncher(home: Boolean) {
        // NEW_TASK is required to start an activity from a service context.
        val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        if (home) i.putExtra(MainActivity.EXTRA_HOME, true)
        try { startActivity(i) } catch (e: Exception) { Log.w("APL", "launcher: $e") }
    }

    override fun onKeyEvent(e: KeyEvent): Boolean = when (e.keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> onPlayPause(e)
        KeyEvent.KEYCODE_HOME -> onHome(e)
        else -> false
    }

    // Hors APL et overlay, lecture/pause sur une appli au premier plan ouvre
    // l'overlay (false : la touche suit son cours)
    private fun onPlayPause(e: KeyEvent): Boolean {
        if (MainActivity.resumed || Overlay.isShown) return false
        // réglage pauseKey = "playpause" : la touche n'est pas détournée
        if ((Bridge.prefs(this).getString("pauseKey", "") ?: "") == "playpause") return false
        // rien au premier plan, ou un lanceur : pas d'overlay
        if (front.isEmpty() || front in homes) return false
        // Both DOWN and UP are consumed, but the overlay opens only once, on UP.
        if (e.action == KeyEvent.ACTION_UP) Overlay.show(this)
        return true
    }

    // Appui maintenu : longHome part après LONG_MS, ou tout de suite sur
    // FLAG_LONG_PRESS ; sinon l'appui court est traité au relâchement
    private var homeLong = false
    private val longHome = Runnable { homeLong = true; onLongHome() }

    private fun onHome(e: KeyEvent): Boolean {
        if (Web.isDebuggable(this)) Log.d("APL", "home action=${e.action} repeat=${e.repeatCount} flags=${Integer.toHexString(e.flags)} long=$homeLong")
        // For 700 ms after our own system home action, the key passes through so that action is
        // not caught again.
        if (SystemClock.uptimeMillis() < ownHomeUntil) return false
        if (e.action == KeyEvent.ACTION_DOWN) {
            // The first DOWN of a press re-arms the timer. A repeat flagged as a long press fires
            // longHome at once, and only once, since homeLong is then true.
            if (e.repeatCount == 0) { homeLong = false; h.removeCallbacks(longHome); h.postDelayed(longHome, LONG_MS) }
            else if (!homeLong && e.flags and KeyEvent.FLAG_LONG_PRESS != 0) { h.removeCallbacks(longHome); longHome.run() }
            return true
        }
        if (e.action == KeyEvent.ACTION_UP) {
            h.removeCallbacks(longHome)
            // After a long press, the release does nothing more.
            if (!homeLong) shortHome()
            homeLong = false
        }
        return true
    }

    // Accueil court : APL s'il n'est pas l'accueil par défaut et que catchHome
    // le permet, sinon l'accueil du système
    private fun shortHome() {
        Overlay.hide()
        // The pass-through window is set before the system home action, so the key it produces is
        // not intercepted.
        if (AppList.isDefaultHome(this) || !catchHome(this)) { ownHomeUntil = SystemClock.uptimeMillis() + 700; performGlobalAction(GLOBAL_ACTION_HOME); return }
        openLauncher(true)
    }
    private fun onLongHome() {
        if (MainActivity.resumed) // APL devant : code de touche transmis à la page
            MainActivity.pressKey(403)
        else // ailleurs : l'overlay
            Overlay.toggle(this)
    }

    companion object {
        private const val LONG_MS = 600L
        private const val IDLE_MS = 600_000L

        @Volatile var instance: KeyService? = null
        // Accueil stock autorisé jusqu'à cet uptime
        @Volatile private var stockUntil = 0L

        // Appli au premier plan
        @Volatile var front: String = ""

        // Récentes hors lanceurs, la plus récente en tête — accédée sous son verrou
        private val recentApps = ArrayList<String>()
        /**
         * A copy is returned so callers can iterate without holding the lock.
         */
        fun recent(): List<String> = synchronized(recentApps) { ArrayList(recentApps) }

        /** Pendant ms, un autre lanceur peut passer devant sans qu'on le recouvre */
        fun allowStockHome(ms: Long) { stockUntil = SystemClock.uptimeMillis() + ms }

        fun action(a: Int): Boolean {
            val i = instance ?: return false
            // The lock screen action needs API 28. Below that, false is returned without calling
            // it.
            if (a == AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN && Build.VERSION.SDK_INT < 28) return false
            return try { i.performGlobalAction(a) } catch (e: Exception) { false }
        }

        /** AccessibilityService actif : instance en vie, ou trace dans les réglages système */
        fun isOn(ctx: Context): Boolean {
            if (instance != null) return true
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            // The setting is a colon-separated list of package/class entries. Any entry from this
            // package counts.
            return enabled.split(':').any { it.startsWith("${ctx.packageName}/") }
        }

        /** catchHome = "0" : l'Accueil est rendu au système, on ne le capte plus */
        fun catchHome(ctx: Context) = (Bridge.prefs(ctx).getString("catchHome", "") ?: "") != "0"
    }

    /** Ferme les applis en arrière-plan depuis plus de 10 min (avant Android 14 seulement) */
    private fun closeIdle() {
        // From API 34 on, nothing is closed.
        if (Build.VERSION.SDK_INT >= 34) return
        if ((Bridge.prefs(this).getString("idleClose", "") ?: "") == "0") return
        val now = SystemClock.uptimeMillis()
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Threshold: 600 000 ms of uptime, that is 10 min. filter builds a new map, so removing
        // from leftAt during forEach is safe from concurrent modification.
        leftAt.filter { (pkg, t) -> now - t > IDLE_MS && pkg != front && pkg != packageName && pkg !in homes }
            .forEach { (pkg, _) -> leftAt.remove(pkg)
                // The package leaves leftAt even if the kill fails. It is not retried until it
                // comes to front and leaves again.
                try { am.killBackgroundProcesses(pkg); Log.i("APL", "closed after 10 min in the background: $pkg") } catch (e: Exception) {} }
    }

    /**
     * Reschedules itself every 60 s on the main looper.
     */
    private val idleCheck = object : Runnable { override fun run() { closeIdle(); h.postDelayed(this, 60_000) } }

    override fun onInterrupt() {}
}
