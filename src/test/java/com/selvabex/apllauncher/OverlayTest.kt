package com.selvabex.apllauncher

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.view.KeyEvent
import android.view.WindowManager
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The control centre: the overlay's own jobs and its bridge, the one that Overlay gives its WebView. */
class OverlayTest : AppTest() {
    private fun views(k: KeyService) = (shadowOf(k.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
    private fun cc() = bridge(Overlay.web())
    private fun back(k: KeyService, action: Int) = views(k).single().dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))

    @Test fun shownFromTheServiceOrWithThePermissionAndHiddenByTheLauncher() {
        assertFalse(Overlay.show(app))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(Overlay.show(app))
        Overlay.hide()
        val k = service()
        assertTrue(Overlay.show(k))
        val root = views(k).single()
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, (root.layoutParams as WindowManager.LayoutParams).type)
        assertEquals("file:///android_asset/app/cc.html", shadowOf(Overlay.web()).lastLoadedUrl)
        assertEquals("window.__aplCcOpen&&__aplCcOpen()", js(Overlay.web()))
        launcher()
        assertFalse(Overlay.isShown)
        assertFalse(root in views(k))
    }

    @Test fun closedByThePageOrByBackBeforeReadyAndReleasedAfterFiveMinutes() {
        val k = service()
        Overlay.show(k)
        cc().closeOverlay(); idle()
        assertFalse(Overlay.isShown)
        Overlay.show(k)
        assertTrue(back(k, KeyEvent.ACTION_DOWN))
        assertTrue(Overlay.isShown)
        back(k, KeyEvent.ACTION_UP)
        assertFalse(Overlay.isShown)
        cc().ccReady()
        Overlay.show(k)
        back(k, KeyEvent.ACTION_UP)
        assertTrue(Overlay.isShown)
        assertEquals("window.__aplKey&&__aplKey('keyup',4,false)", js(Overlay.web()))
        Overlay.hide()
        pass(4 * 60_000)
        assertNotNull(Overlay.web())
        pass(60_000)
        assertNull(Overlay.web())
    }

    @Test fun volumeMovesAtLeastOneStepAndMutes() {
        val am = app.getSystemService(AudioManager::class.java)!!
        shadowOf(am).setStreamMaxVolume(15)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0)
        Overlay.show(service())
        assertEquals(47, cc().setVolume(50))
        assertEquals(100, cc().setVolume(120))
        cc().setMute(true)
        assertEquals("{\"level\":100,\"muted\":true,\"fixed\":false}", cc().volume())
    }

    @Test @Config(qualifiers = "w960dp-h540dp-mdpi")
    fun systemValuesAsJson() {
        Overlay.show(service())
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress("2001:db8::20/64")); addLinkAddress(LinkAddress("192.0.2.20/24"))
            addRoute(RouteInfo(IpPrefix("::/0"), InetAddress.getByName("2001:db8::1"), null))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), null))
            addDnsServer(InetAddress.getByName("2001:db8::53")); addDnsServer(InetAddress.getByName("192.0.2.53"))
        })
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"Home\""); shadowOf(it).setRssi(-50) }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        assertEquals("{\"connected\":true,\"type\":\"Wi-Fi\",\"ssid\":\"Home\",\"signal\":5,\"ip\":\"192.0.2.20\"," +
            "\"gateway\":\"192.0.2.1\",\"dns\":\"192.0.2.53\"}", cc().network())
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30)
        assertEquals("{\"free\":${30 * ShadowStatFs.BLOCK_SIZE},\"total\":${100 * ShadowStatFs.BLOCK_SIZE}}", cc().storage())
        assertEquals("960 × 540", JSONObject(cc().display()).getString("ui"))
        assertFalse(JSONObject(cc().display()).getBoolean("hdr"))
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1000; totalMem = 4000 })
        assertEquals("{\"avail\":1000,\"total\":4000}", cc().memory())
    }

    @Test fun runningListsRecentAppsFirstAndFreeMemorySparesLauncherAndFront() {
        val k = service()
        toFront(k, addApp("com.a", Intent.CATEGORY_LAUNCHER))
        toFront(k, addApp("com.b", Intent.CATEGORY_LAUNCHER))
        val now = System.currentTimeMillis()
        listOf("com.c", app.packageName).forEach { p -> shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(p)
                .setFirstTimeStamp(now - 2000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build()) }
        Overlay.show(k)
        val running = JSONArray(cc().running()).let { r -> (0 until r.length()).map { r.getString(it) } }
        assertEquals(listOf("com.b", "com.a") to "com.c", running.take(2) to running.last())
        assertFalse(app.packageName in running)
        assertEquals("{\"closed\":1,\"freed\":0}", cc().freeMemory("[\"com.a\",\"com.b\",\"${app.packageName}\",\"\"]"))
        assertEquals("com.a", shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        assertEquals("{\"closed\":0,\"freed\":0}", cc().freeMemory("[\"com.a\""))
    }

    @Test fun sleepTimerLocksTheScreenOnceThroughTheService() {
        val k = service()
        Overlay.show(k)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val at = System.currentTimeMillis() + 15 * 60_000
        cc().setSleepAt(at.toDouble())
        assertEquals(at.toDouble(), cc().sleepAt(), 0.0)
        var alarm = am.peekNextScheduledAlarm()!!
        assertEquals(SleepReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        am.fireAlarm(alarm); idle()
        assertTrue(shadowOf(k).globalActionsPerformed.isEmpty())
        cc().setSleepAt(System.currentTimeMillis() + 30_000.0)
        alarm = am.peekNextScheduledAlarm()!!
        am.fireAlarm(alarm); idle()
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent); idle()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(k).globalActionsPerformed)
        cc().setSleepAt(at + 60_000.0)
        cc().setSleepAt(0.0)
        assertNull(am.peekNextScheduledAlarm())
        assertEquals(0.0, cc().sleepAt(), 0.0)
    }

    @Test fun sleepAndGlobalActionsGoThroughTheService() {
        ShadowSettings.setCanDrawOverlays(true)
        Overlay.show(app)
        assertFalse(cc().sleep())
        assertFalse(cc().globalAction("home"))
        val k = service()
        assertTrue(cc().sleep())
        assertTrue(cc().globalAction("home"))
        assertFalse(cc().globalAction("dance"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(k).globalActionsPerformed)
        idle()
        assertFalse(Overlay.isShown)
    }

    @Test fun launcherActionReachesTheLauncherPage() {
        val c = launcher()
        Overlay.show(service())
        cc().launcherAction("say \"hi\""); idle()
        assertNull(started)
        cc().launcherAction("settings"); idle()
        assertFalse(Overlay.isShown)
        c.newIntent(started); idle()
        assertEquals("window.__aplEvent&&__aplEvent('action',\"settings\")", js(c.get().web()))
    }
}
