package com.selvabex.apllauncher

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher page's bridge jobs, through MainActivity's own bridge. */
class LauncherTest : AppTest() {
    @Test fun launchAndLaunchWithStartTheAppWithCheckedExtras() {
        val tv = addApp("com.tv.app", Intent.CATEGORY_LEANBACK_LAUNCHER)
        val b = bridge(launcher().get().web())
        assertTrue(b.launch("com.tv.app"))
        assertEquals(tv, started.component)
        assertTrue(b.launchWith("com.tv.app", "ch", "news:12"))
        assertEquals("news:12", started.getStringExtra("ch"))
        assertFalse(b.launchWith("com.tv.app", "ch1", "news"))
        assertFalse(b.launchWith("com.tv.app", "ch", "news 12"))
        assertFalse(b.launch("no.such.app"))
        assertNull(started)
    }

    @Test fun uninstallOnlyAsksForInstalledApps() {
        addApp("com.tv.app", Intent.CATEGORY_LEANBACK_LAUNCHER)
        val b = bridge(launcher().get().web())
        assertFalse(b.uninstall("no.such.app"))
        assertTrue(b.uninstall("com.tv.app"))
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE to "package:com.tv.app", started.let { it.action to it.dataString })
    }

    @Test fun infoReportsTheDevice() {
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        addApp(AppList.GOOGLE_TV_HOME, Intent.CATEGORY_HOME)
        val i = JSONObject(bridge(launcher().get().web()).info())
        assertEquals("1.0", i.getString("version"))
        assertTrue(i.getBoolean("tv") && i.getBoolean("googleTv") && i.getBoolean("defaultHome"))
        assertFalse(i.getBoolean("canClose"))
    }

    @Test fun requestHomeReportsTheRoleAsksForItOrOpensSettings() {
        val c = launcher(); val b = bridge(c.get().web())
        val rm = shadowOf(app.getSystemService(RoleManager::class.java))
        assertEquals("settings", b.requestHome())
        assertEquals(Settings.ACTION_HOME_SETTINGS, started.action)
        rm.addAvailableRole(RoleManager.ROLE_HOME)
        assertEquals("role", b.requestHome())
        idle()
        val asked = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_HOME, asked.requestCode)
        shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("window.__aplEvent&&__aplEvent('homeRole',true)", js(c.get().web()))
        rm.addHeldRole(RoleManager.ROLE_HOME)
        assertEquals("held", b.requestHome())
    }

    @Test fun systemHomeIsNamedAndOpened() {
        val b = bridge(launcher().get().web())
        assertEquals("", b.systemHomeName())
        assertFalse(b.openSystemHome())
        val other = addApp("com.other.home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT, label = "Other Home")
        assertEquals("Other Home", b.systemHomeName())
        assertTrue(b.openSystemHome())
        assertEquals(other, started.component)
    }

    private fun screen(action: String, scheme: String? = null) {
        val cn = ComponentName("com.android.settings", action)
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); scheme?.let { addDataScheme(it) } })
    }

    @Test fun openSettingsTriesThePerAppScreenThenTheDirectOneThenTheRoot() {
        val b = bridge(launcher().get().web())
        shadowOf(app).checkActivities(true)
        assertFalse(b.openSettings("wifi"))
        screen(Settings.ACTION_SETTINGS)
        assertTrue(b.openSettings("app:com.tv.app"))
        assertEquals(Settings.ACTION_SETTINGS, started.action)
        screen(Settings.ACTION_WIFI_SETTINGS)
        assertTrue(b.openSettings("wifi"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.action)
        screen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package")
        assertTrue(b.openSettings("app:com.tv.app"))
        assertEquals("package:com.tv.app", started.dataString)
    }

    @Test fun openUrlTakesOnlyHttp() {
        val b = bridge(launcher().get().web())
        assertFalse(b.openUrl("file:///data/x"))
        assertFalse(b.openUrl("https://a.example/x y"))
        assertTrue(b.openUrl("https://a.example/x"))
        assertEquals(Intent.ACTION_VIEW to "https://a.example/x", started.let { it.action to it.dataString })
    }

    @Test fun keysAreCheckedWhetherFromThePageOrTheBroadcast() {
        val web = launcher().get().web()
        val b = bridge(web)
        assertFalse(b.setKey("imdb", "abcdefgh12"))
        assertFalse(b.setKey("tmdb", "short"))
        assertTrue(b.setKey("tmdb", "  abcdefgh12 "))
        assertEquals("{\"tmdb\":\"abcdefgh12\"}", b.keys())
        assertTrue(b.setKey("tmdb", "   "))
        assertEquals("{}", b.keys())
        app.sendBroadcast(Intent(KeysReceiver.ACTION).setPackage(app.packageName)
            .putExtra("youtube", "yt_key-123").putExtra("fanart", "bad key!"))
        idle()
        assertEquals("{\"youtube\":\"yt_key-123\"}", b.keys())
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test fun nativePrefsTakeLetterKeysOnly() {
        val b = bridge(launcher().get().web())
        b.setNativePref("catchHome", "0")
        b.setNativePref("catch2", "0")
        assertEquals("0" to "", b.nativePref("catchHome") to b.nativePref("catch2"))
    }

    class Shelf : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("shelf")).apply { addRow(arrayOf("[{\"title\":\"News\",\"url\":\"https://a.example/\"}]")) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun appShelfReadsTheProviderOrGivesNothing() {
        val b = bridge(launcher().get().web())
        assertEquals("", b.appShelf())
        Robolectric.setupContentProvider(Shelf::class.java, "com.selvabex.apltv.shelf")
        assertEquals("[{\"title\":\"News\",\"url\":\"https://a.example/\"}]", b.appShelf())
    }

    @Test fun homeAndActionsReachThePage() {
        val c = launcher(Intent().putExtra(MainActivity.EXTRA_ACTION, "apps"))
        val web = c.get().web(); val b = bridge(web)
        assertEquals("apps" to "", b.takeAction() to b.takeAction())
        c.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        idle()
        assertEquals("window.__aplEvent&&__aplEvent('home',null)", js(web))
        c.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).putExtra(MainActivity.EXTRA_ACTION, "settings"))
        idle()
        assertEquals("window.__aplEvent&&__aplEvent('action',\"settings\")", js(web))
    }
}
