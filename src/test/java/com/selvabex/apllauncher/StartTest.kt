package com.selvabex.apllauncher

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start, the app list and its images, keys reaching the page. */
class StartTest : AppTest() {

    @Test @Config(qualifiers = "w1280dp-h600dp")
    fun homeIntentOpensTheLauncherPageInA16by9Frame() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(home, 0)!!.activityInfo.name)
        val web = launcher(home).get().web()!!
        idle()
        assertEquals("file:///android_asset/app/index.html", shadowOf(web).lastLoadedUrl)
        assertEquals("android", bridge(web).platform())
        val frame = web.parent as FrameLayout
        assertEquals(1067 to 600, frame.width to frame.height)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun appsArriveWithImagesThatTheWebViewServes() {
        addApp("com.tv.app", Intent.CATEGORY_LEANBACK_LAUNCHER)
        addApp("com.phone.app", Intent.CATEGORY_LAUNCHER)
        addApp("com.system.app", Intent.CATEGORY_LAUNCHER, system = true)
        val web = launcher().get().web()!!
        bridge(web).requestApps()
        var script: String? = null
        for (i in 0..100) { idle(); script = js(web); if (script?.contains("'apps'") == true) break; Thread.sleep(50) }
        val apps = JSONArray(script!!.substringAfter("'apps',").removeSuffix(")"))
        assertEquals(listOf("com.tv.app", "com.phone.app"), (0 until apps.length()).map { apps.getJSONObject(it).getString("id") })
        val icon = apps.getJSONObject(1).getString("icon")
        assertTrue(icon.startsWith(AppList.URL))
        val client = shadowOf(web).webViewClient
        val png = client.shouldInterceptRequest(web, request(icon))!!
        assertEquals("image/png", png.mimeType)
        assertEquals(0x89, png.data.read())
        assertNull(client.shouldInterceptRequest(web, request(icon.replace(AppList.URL, AppList.URL + "../apps/"))))
    }

    @Test fun keysGoToThePageFirstButVolumeAndEditing() {
        val a = launcher().get(); val web = a.web()
        assertTrue(a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 1)))
        assertEquals("window.__aplKey&&__aplKey('keydown',20,true)", js(web))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals("window.__aplKey&&__aplKey('keydown',20,true)", js(web))
        bridge(web).editing(true)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("window.__aplKey&&__aplKey('keydown',20,true)", js(web))
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        assertEquals("window.__aplKey&&__aplKey('keyup',4,false)", js(web))
    }
}
