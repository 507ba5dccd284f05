package com.selvabex.apllauncher

import android.content.Context
import org.json.JSONObject

/**
 * Clés TMDb / YouTube / Fanart, stockées dans les préférences de l'appli
 * (entrées key.<nom>). Saisie notamment par broadcast (KeysReceiver).
 */
object Keys {
    val NAMES = listOf("tmdb", "youtube", "fanart")  // noms de clés acceptés
    /**
     * Values must be 8 to 100 letters, digits, underscores or hyphens. Any other value is refused
     * and nothing is saved.
     */
    private val VALUE = Regex("^[A-Za-z0-9_-]{8,100}$")

    fun json(ctx: Context): String {
        val p = Bridge.prefs(ctx); val o = JSONObject()
        // Missing or empty entries are left out, giving "{}" when no key is set.
        for (n in NAMES) p.getString("key.$n", null)?.takeIf { it.length > 0 }?.let { o.put(n, it) }
        return o.toString()
    }

    // valeur vide : la clé est effacée
    fun set(ctx: Context, name: String, value: String): Boolean {
        if (name !in NAMES) return false
        // The value is trimmed first, so a value made only of spaces clears the key.
        val v = value.trim()
        if (v.isNotEmpty() && !VALUE.matches(v)) return false
        Bridge.prefs(ctx).edit().let { if (v.isEmpty()) it.remove("key.$name") else it.putString("key.$name", v) }.apply()
        return true
    }
}
