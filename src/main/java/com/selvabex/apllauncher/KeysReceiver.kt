package com.selvabex.apllauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Clés (tmdb, youtube, fanart) par broadcast, par exemple :
 *   adb shell am broadcast -a com.selvabex.apllauncher.SET_KEYS --es tmdb <clé>
 */
class KeysReceiver : BroadcastReceiver() {
    companion object { const val ACTION = "com.selvabex.apllauncher.SET_KEYS" }
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACTION) return
        var saved = 0
        for (n in Keys.NAMES) {
            // An absent extra leaves the stored key as it is. An empty one clears it.
            val v = intent.getStringExtra(n) ?: continue
            if (Keys.set(ctx, n, v)) saved++ else Log.w("APL", "keys: $n refused")
        }
        Log.i("APL", "keys: $saved saved")
        // 1 if at least one key was saved. Refused keys do not count.
        resultCode = if (saved > 0) 1 else 0
        resultData = "saved $saved"
        // La page est rechargée pour prendre les nouvelles clés
        if (saved > 0) MainActivity.current?.let { c -> Web.onMain { c.reloadPage() } }
    }
}
