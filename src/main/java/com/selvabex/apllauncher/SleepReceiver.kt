package com.selvabex.apllauncher

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

// fires when the sleep timer runs out and asks the accessibility service to turn the screen off.
class SleepReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val at = Bridge.prefs(c).getLong("sleepAt", 0)
        // accept an alarm that arrives up to a minute early
        if (at == 0L || System.currentTimeMillis() < at - 60_000) return
        // Cleared before acting so a repeated delivery does nothing.
        Bridge.prefs(c).edit().remove("sleepAt").apply() // one shot
        if (!KeyService.action(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)) {
            Log.w("APL", "sleep timer: the accessibility service is off")
        }
    }

    companion object {
        // the pending sleep time, or 0 if none is set
        fun at(c: Context): Long {
            val t = Bridge.prefs(c).getLong("sleepAt", 0)
            // A past time reads as 0 even if it is still stored.
            return if (t > System.currentTimeMillis()) t else 0
        }

        // stores the sleep time and (re)arms the alarm; at <= 0 cancels it
        fun schedule(c: Context, at: Long) {
            val app = c.applicationContext
            Bridge.prefs(app).edit().let { if (at > 0) it.putLong("sleepAt", at) else it.remove("sleepAt") }.apply()
            val am = app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            // The same request code and intent give the same PendingIntent on every call, so
            // cancel() reaches the earlier alarm.
            val pi = android.app.PendingIntent.getBroadcast(app, 1,
                Intent(app, SleepReceiver::class.java),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 23) android.app.PendingIntent.FLAG_IMMUTABLE else 0))
            am.cancel(pi)
            if (at <= 0) return
            // exact alarm where allowed, otherwise an inexact one
            try {
                // From API 31, exact alarms need permission. The inexact alarm may fire later than
                // at.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                    am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, pi)
                else if (Build.VERSION.SDK_INT >= 23)
                    am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, pi)
                else am.setExact(android.app.AlarmManager.RTC_WAKEUP, at, pi)
            } catch (e: SecurityException) {
                // A plain alarm may be deferred while the device idles.
                am.set(android.app.AlarmManager.RTC_WAKEUP, at, pi)
            }
        }
    }
}
