package com.selvabex.apllauncher

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The accessibility service's jobs, with key and window events as Android sends them. */
class KeyServiceTest : AppTest() {
    private fun key(k: KeyService, action: Int, code: Int, repeat: Int = 0, flags: Int = 0) =
        KeyService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
            .invoke(k, KeyEvent(0, 0, action, code, repeat, 0, 0, 0, flags)) as Boolean

    private fun press(k: KeyService, code: Int) = key(k, KeyEvent.ACTION_DOWN, code) and key(k, KeyEvent.ACTION_UP, code)

    @Test fun shortHomeOpensTheLauncherUnlessItIsTheDefaultHomeOrHomeIsLeftToTheSystem() {
        val k = service()
        assertTrue(press(k, KeyEvent.KEYCODE_HOME))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(k).globalActionsPerformed)
        assertFalse(key(k, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME))
        pass(700)
        addApp("com.other.home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT)
        assertFalse(AppList.isDefaultHome(app))
        press(k, KeyEvent.KEYCODE_HOME)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_HOME, false))
        Bridge.prefs(app).edit().putString("catchHome", "0").apply()
        press(k, KeyEvent.KEYCODE_HOME)
        assertNull(started)
        assertEquals(2, shadowOf(k).globalActionsPerformed.size)
    }

    @Test fun longHomeTogglesTheControlCentreOrGoesToTheLauncherPage() {
        val k = service()
        key(k, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)
        pass(600)
        assertTrue(Overlay.isShown)
        key(k, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)
        assertTrue(Overlay.isShown)
        assertTrue(shadowOf(k).globalActionsPerformed.isEmpty())
        val web = launcher().get().web()
        key(k, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)
        key(k, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, repeat = 1, flags = KeyEvent.FLAG_LONG_PRESS)
        idle()
        assertEquals("window.__aplKey&&__aplKey('keyup',403,false)", js(web))
        key(k, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)
        assertNull(started)
        assertTrue(shadowOf(k).globalActionsPerformed.isEmpty())
    }

    @Test fun playPauseOverAnotherAppOpensTheControlCentre() {
        val k = service()
        assertFalse(press(k, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        toFront(k, addApp("com.player", Intent.CATEGORY_LAUNCHER))
        assertTrue(key(k, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertFalse(Overlay.isShown)
        assertTrue(key(k, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(Overlay.isShown)
        Overlay.hide()
        Bridge.prefs(app).edit().putString("pauseKey", "playpause").apply()
        assertFalse(press(k, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        Bridge.prefs(app).edit().remove("pauseKey").apply()
        launcher()
        assertFalse(press(k, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
    }

    @Test fun realActivitiesInFrontMakeTheRecentListWithoutLaunchers() {
        val home = addApp("com.other.home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT)
        val k = service()
        val web = launcher().get().web()
        val apps = (0..12).map { addApp("com.app$it", Intent.CATEGORY_LAUNCHER) }
        apps.forEach { toFront(k, it); toFront(k, home) }
        toFront(k, ComponentName(app, MainActivity::class.java))
        toFront(k, ComponentName("com.app3", "android.widget.FrameLayout"))
        assertEquals(app.packageName, KeyService.front)
        assertEquals((12 downTo 1).map { "com.app$it" }, KeyService.recent())
        idle()
        assertEquals("window.__aplEvent&&__aplEvent('front',\"${app.packageName}\")", js(web))
    }

    @Test fun anotherHomeInFrontIsCoveredUnlessAllowed() {
        val home = addApp("com.other.home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT)
        val player = addApp("com.player", Intent.CATEGORY_LAUNCHER)
        val k = service()
        toFront(k, home); pass(120)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_HOME, false))
        Bridge.prefs(app).edit().putString("homeReturn", "0").apply()
        toFront(k, player); toFront(k, home); pass(120)
        assertNull(started)
        Bridge.prefs(app).edit().remove("homeReturn").apply()
        assertTrue(bridge(launcher().get().web()).openSystemHome())
        shadowOf(app).clearNextStartedActivities()
        toFront(k, player); toFront(k, home); pass(120)
        assertNull(started)
    }

    @Test fun appsIdleTenMinutesAreClosedBeforeAndroid14Only() {
        val k = service()
        toFront(k, addApp("com.a", Intent.CATEGORY_LAUNCHER))
        toFront(k, addApp("com.b", Intent.CATEGORY_LAUNCHER))
        pass(11 * 60_000)
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        assertNull(am.backgroundPackage)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            pass(60_000)
            assertEquals("com.a", am.backgroundPackage)
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
    }

    @Test fun isOnFollowsTheServiceOrTheSystemSetting() {
        val web = launcher().get().web()
        assertFalse(JSONObject(bridge(web).info()).getBoolean("accessibility"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.S:${app.packageName}/.KeyService")
        assertTrue(JSONObject(bridge(web).info()).getBoolean("accessibility"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        val k = service()
        assertTrue(KeyService.isOn(app))
        Overlay.show(k)
        k.onDestroy(); idle()
        assertFalse(KeyService.isOn(app) || Overlay.isShown)
        assertEquals("window.__aplEvent&&__aplEvent('accessibility',false)", js(web))
    }
}
