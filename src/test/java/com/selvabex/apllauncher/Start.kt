package com.selvabex.apllauncher

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher as a TV does at boot; README: mvn -B -q test -Dtest=Start. Not in the test run. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val name = RuntimeEnvironment.getApplication().packageManager.resolveActivity(home, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, home).setup().get() as Bridge.Host
        val web = shadowOf(a.web())
        println("page: " + web.lastLoadedUrl)
        println("info: " + (web.getJavascriptInterface("APLAndroid") as Bridge).info())
    }
}
