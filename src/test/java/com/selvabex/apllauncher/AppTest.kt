package com.selvabex.apllauncher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.webkit.WebView
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the launcher's static state reset, apps for the package manager, the page's side. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    val pm get() = shadowOf(app.packageManager)

    @After fun reset() {
        Overlay.destroy()
        MainActivity.current = null; MainActivity.resumed = false
        KeyService.instance = null; KeyService.front = ""; KeyService.allowStockHome(-SystemClock.uptimeMillis())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    val started get() = shadowOf(app).nextStartedActivity

    fun launcher(i: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup()

    fun bridge(web: WebView?) = shadowOf(web).getJavascriptInterface("APLAndroid") as Bridge

    /** The last script that the page got. */
    fun js(web: WebView?): String? = shadowOf(web).lastEvaluatedJavascript

    /** KeyService as Android sets it up once the user turns it on. */
    fun service(): KeyService = Robolectric.setupService(KeyService::class.java).also {
        KeyService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    /** An activity of cn comes to the front. */
    fun toFront(k: KeyService, cn: ComponentName) = k.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = cn.packageName; className = cn.className })

    /** An installed app whose activity answers MAIN with these categories. */
    fun addApp(pkg: String, vararg categories: String, label: String = pkg, system: Boolean = false): ComponentName {
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; if (system) flags = ApplicationInfo.FLAG_SYSTEM }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(cn).applicationInfo = ai
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { categories.forEach { addCategory(it) } })
        return cn
    }
}
