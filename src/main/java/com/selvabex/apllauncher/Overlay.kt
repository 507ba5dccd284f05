package com.selvabex.apllauncher

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout

// the control center panel: the cc page in its own WindowManager window over whatever app is
// in front. The WebView is kept after hide() and released if the panel stays closed.
object Overlay : Bridge.Host {
    @Volatile var ready = false
    private var web: WebView? = null
    private var root: FrameLayout? = null
    private var owner: Context? = null
    private var shown = false
    private val h = Handler(Looper.getMainLooper())
    private val release = Runnable { destroy() }

    override fun isOverlay() = true
    override fun web() = web

    val isShown: Boolean get() = shown

    fun toggle(c: Context) { if (shown) hide() else show(c) }

    // the overlay window type we're allowed to use here:
    //  - TYPE_ACCESSIBILITY_OVERLAY (2032): API 22+, from an AccessibilityService.
    //  - TYPE_APPLICATION_OVERLAY (2038): API 26+, when "display over other apps" is on.
    //  - TYPE_PHONE (2002): API 23–25 fallback.
    @Suppress("DEPRECATION")
    private fun overlayType(c: Context): Int = when {
        c is AccessibilityService && Build.VERSION.SDK_INT >= 22 -> WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        Build.VERSION.SDK_INT >= 26 && Settings.canDrawOverlays(c) -> WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        Build.VERSION.SDK_INT in 23..25 && Settings.canDrawOverlays(c) -> WindowManager.LayoutParams.TYPE_PHONE
        else -> -1
    }

    fun show(c: Context): Boolean {
        if (shown) return true
        val type = overlayType(c)
        if (type < 0) return false
        // Cancel a pending release, or the kept view would be destroyed while the panel is open.
        h.removeCallbacks(release)
        // Rebuild when the context changes, because the view must belong to the context whose
        // window manager adds it. Shown is false here, so destroy() only releases the old view.
        if (web == null || owner !== c) {
            destroy()
            owner = c
            val frame = object : FrameLayout(c) {
                override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                    // until the page reports ready, back closes the panel on release
                    if (!ready && e.keyCode == KeyEvent.KEYCODE_BACK) {
                        // Both down and up of back are consumed so neither reaches the app
                        // underneath. Only the up closes the panel.
                        if (e.action == KeyEvent.ACTION_UP) hide(); return true
                    }
                    if (Web.dispatch(web, e)) return true
                    return super.dispatchKeyEvent(e)
                }
            }
            val view = Web.create(c, "file:///android_asset/app/cc.html", Bridge(c, this@Overlay))
            frame.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            root = frame
            web = view
        }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            android.graphics.PixelFormat.TRANSLUCENT)
        lp.gravity = Gravity.TOP or Gravity.START
        // On failure, shown stays false and no release is posted, so the view is kept until the
        // next show() or destroy().
        try { wm(c).addView(root, lp) } catch (e: Exception) { Log.w("APL", "overlay: $e"); return false }
        shown = true
        web?.onResume()
        // let the page know the panel has opened
        web?.evaluateJavascript("window.__aplCcOpen&&__aplCcOpen()", null)
        web?.requestFocus()
        return true
    }

    fun hide() {
        if (!shown) return
        // Cleared first, so a failing removeView still leaves the panel counted as closed.
        shown = false
        // Owner is always set while shown is true, since show() assigns it before setting shown.
        try { wm(owner!!).removeView(root) } catch (e: Exception) { Log.w("APL", "overlay hide: $e") }
        // let the page know the panel has closed
        web?.evaluateJavascript("window.__aplCcClosed&&__aplCcClosed()", null)
        // 5 * 60,000 ms = 300,000 ms.
        h.postDelayed(release, 5 * 60_000L) // retire the view if it stays closed
    }

    fun destroy() {
        // Take the view out of the window before the WebView is destroyed. The release that hide()
        // posts is cancelled on the next line.
        if (shown) hide()
        h.removeCallbacks(release)
        web?.let { it.removeJavascriptInterface("APLAndroid"); it.destroy() }
        // Reset ready so a rebuilt page closes on back until it reports ready again.
        web = null; root = null; owner = null; ready = false
    }

    private fun wm(c: Context) = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
