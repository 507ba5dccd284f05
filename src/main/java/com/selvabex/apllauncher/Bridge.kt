/*
 * Exposes device queries and actions to a web page as a JavaScript interface object, each
 * @JavascriptInterface method being callable from script. Most calls return at once with a
 * primitive or a JSON string built with JSONObject or JSONArray. The app list instead comes back
 * later, as an "apps" event sent through Web.event from a worker thread. Every system call goes
 * through the application context, and every activity launch goes through start, which turns a
 * missing or refused activity into false. Page input is checked against length limits or regexes
 * before it reaches intents or preferences, and overlay hiding is posted through Web.onMain.
 */
package com.selvabex.apllauncher

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import org.json.JSONObject

/**
 * JavaScript interface through which the page queries the device and asks for
 * actions: apps, volume, network, storage, display, settings screens, the home
 * role and accessibility global actions.
 */
class Bridge(private val ctx: Context, private val host: Host) {

  /** What this bridge needs of whatever owns it. */
  interface Host {
    /** The surface the bridge's callbacks are posted into. */
    fun web(): android.webkit.WebView?
    /** True when the bridge belongs to the overlay. */
    fun isOverlay(): Boolean = false
    /** Told when the page enters or leaves edit mode; no-op by default. */
    fun setEditing(on: Boolean) {}
  }

  /** Application context, so the bridge keeps no activity or service alive. */
  private val app = ctx.applicationContext

  /**
   * prefs can be called without a Bridge instance, and every call names the same private "apl"
   * file, so setNativePref, nativePref and any other caller share one store.
   */
  companion object {
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("apl", Context.MODE_PRIVATE)
  }

  @android.webkit.JavascriptInterface
  fun platform(): String = "android"

  /** True inside the Control Center. */
  @android.webkit.JavascriptInterface
  fun overlay(): Boolean = host.isOverlay()

  /** Page messages into logcat. */
  @android.webkit.JavascriptInterface
  fun log(msg: String) { Log.i("APL", "page: $msg") }

  /** Device, launcher version and permission state as JSON. */
  @android.webkit.JavascriptInterface
  fun info(): String = JSONObject().apply {
    // A null value handed to JSONObject.put removes the key instead of writing null, so a missing
    // Build field leaves its key out of the JSON.
    put("manufacturer", Build.MANUFACTURER); put("brand", Build.BRAND)
    put("model", Build.MODEL); put("device", Build.DEVICE)
    put("release", Build.VERSION.RELEASE); put("sdk", Build.VERSION.SDK_INT)
    put("build", Build.DISPLAY)
    // Any lookup failure yields an empty string rather than an exception escaping to the page.
    put("version", try { app.packageManager.getPackageInfo(app.packageName, 0).versionName } catch (e: Exception) { "" })
    put("googleTv", AppList.isGoogleTv(app))
    put("tv", app.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK))
    // emulator heuristics from the build fingerprint and hardware name
    put("emulator", Build.FINGERPRINT.contains("generic") || Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("goldfish"))
    // home role state
    put("defaultHome", AppList.isDefaultHome(app))
    put("chosenHome", AppList.isChosenHome(app))
    put("homeBlocked", AppList.stockHomeWins(app))
    put("accessibility", KeyService.isOn(app))
    // Before API 23 there is no runtime grant for drawing overlays, so it is reported as held.
    put("overlayAllowed", if (Build.VERSION.SDK_INT >= 23) Settings.canDrawOverlays(app) else true)
    // See usageAccess: only an explicit MODE_ALLOWED counts as granted.
    put("usageAccess", usageAccess())
    put("root", hasSu())
    // reported false from API 34 on
    put("canClose", Build.VERSION.SDK_INT < 34)
  }.toString()

  /** Loads the installed-app list off the main thread and delivers it to the
   *  page as an "apps" event. */
  @android.webkit.JavascriptInterface
  fun requestApps() {
    // The list is built on a fresh thread so the script call returns immediately; the page must
    // listen for the "apps" event. Nothing merges repeated requests, so two quick calls start two
    // threads and deliver two events.
    Thread {
      val list = try { AppList.load(app) } catch (e: Exception) {
        Log.w("APL", "apps: $e"); "[]"  // an empty list instead of a crash
      }
      // Sent from the worker thread with the WebView supplied by the host; when loading failed the
      // payload is the empty array.
      Web.event(host.web(), "apps", list)
    }.start()
  }

  @android.webkit.JavascriptInterface
  fun launch(pkg: String): Boolean {
    // A package with no launch intent returns false without attempting any activity start.
    val i = AppList.launchIntent(app, pkg) ?: return false
    return start(i)
  }

  @android.webkit.JavascriptInterface
  fun installed(pkg: String): Boolean = AppList.isInstalled(app, pkg)

  @android.webkit.JavascriptInterface
  fun overlayShown(): Boolean = Overlay.isShown

  @android.webkit.JavascriptInterface
  fun closeOverlay() {
    // Interface methods are called on a WebView background thread, so hiding is posted through
    // Web.onMain rather than done here.
    Web.onMain { Overlay.hide() }
  }

  /** Hides the overlay and hands an action to the launcher activity. */
  @android.webkit.JavascriptInterface
  fun launcherAction(action: String) {
    // Accepted actions are 1 to 160 characters long.
    if (action.isEmpty() || action.length > 160) return
    // no quotes, backslashes or control characters
    if (action.any { it == '"' || it == '\\' || it.code < 32 }) return
    // The overlay is hidden and the activity started inside one posted block, hide first; the
    // method returns before either runs and reports nothing.
    Web.onMain {
      Overlay.hide()
      // REORDER_TO_FRONT brings an existing MainActivity task forward, and the action travels in
      // the "apl_action" extra.
      start(Intent(app, MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_ACTION, action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }
  }

  /**
   * True as soon as any listed path exists; a path that throws on access counts as absent.
   */
  private fun hasSu(): Boolean = listOf("/system/bin/su", "/system/xbin/su",
    "/sbin/su", "/su/bin/su", "/debug_ramdisk/su")
      .any { try { java.io.File(it).exists() } catch (e: Exception) { false } }

  /** Locks the screen through the accessibility service (API 28+). */
  @android.webkit.JavascriptInterface
  fun sleep(): Boolean {
    // Without the service or below API 28 the call returns false and leaves the overlay alone.
    if (KeyService.instance == null || Build.VERSION.SDK_INT < 28) return false
    // The hide is only queued; the lock request below does not wait for it.
    Web.onMain { Overlay.hide() }
    return KeyService.action(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
  }

  /** The next automatic sleep time. */
  @android.webkit.JavascriptInterface
  fun sleepAt(): Double = SleepReceiver.at(app).toDouble()

  /** Arms or clears the automatic sleep. */
  @android.webkit.JavascriptInterface
  fun setSleepAt(at: Double) { SleepReceiver.schedule(app, at.toLong()) }

  /** Accessibility global actions by name. */
  @android.webkit.JavascriptInterface
  fun globalAction(name: String): Boolean {
    // Unknown names return false before KeyService is touched.
    val id = when (name) {
      "home" -> AccessibilityService.GLOBAL_ACTION_HOME
      "back" -> AccessibilityService.GLOBAL_ACTION_BACK
      "recents" -> AccessibilityService.GLOBAL_ACTION_RECENTS
      "notifications" -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
      "power" -> AccessibilityService.GLOBAL_ACTION_POWER_DIALOG
      else -> return false
    }
    // The result is whatever KeyService.action reports for that action id.
    return KeyService.action(id)
  }

  /** A string preference in the native store; keys are letters only. */
  @android.webkit.JavascriptInterface
  fun setNativePref(key: String, value: String) {
    // For example "theme" is stored but "theme2" or an empty key is ignored, and the caller gets
    // no signal either way.
    if (!key.matches("[A-Za-z]{1,40}".toRegex())) return
    prefs(app).edit().putString(key, value).apply()
  }

  /**
   * A missing key and a stored empty string both read as "", so the page cannot tell them apart.
   */
  @android.webkit.JavascriptInterface
  fun nativePref(key: String): String = prefs(app).getString(key, "") ?: ""

  /** The launcher keys as JSON. */
  @android.webkit.JavascriptInterface
  fun keys(): String = Keys.json(app)

  @android.webkit.JavascriptInterface
  fun setKey(name: String, value: String): Boolean = Keys.set(app, name, value)

  /** Passes the page's edit mode on to the host. */
  @android.webkit.JavascriptInterface
  fun editing(on: Boolean) { host.setEditing(on) }

  /** The launcher activity's pending action, consumed on take. */
  @android.webkit.JavascriptInterface
  fun takeAction(): String = MainActivity.current?.takeAction() ?: ""

  @android.webkit.JavascriptInterface
  fun ccReady() { Overlay.ready = true }

  /**
   * Checks the usage-stats app-op for this app's own uid; MODE_DEFAULT and every other mode count
   * as not granted, and any exception gives false.
   */
  private fun usageAccess(): Boolean = try {
    @Suppress("DEPRECATION")
    val ops = app.getSystemService(Context.APP_OPS_SERVICE) as android.app.AppOpsManager
    ops.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
      android.os.Process.myUid(), app.packageName) == android.app.AppOpsManager.MODE_ALLOWED
  } catch (e: Exception) { false }

  /** Opens the system uninstall dialog for an installed package. */
  @android.webkit.JavascriptInterface
  fun uninstall(pkg: String): Boolean {
    // An unknown package returns false instead of opening an uninstall dialog for nothing.
    if (!AppList.isInstalled(app, pkg)) return false
    return start(Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  /** Launches an app with one extra string on its launch intent. Keys are
   *  lowercase letters, values a closed character class. */
  @android.webkit.JavascriptInterface
  fun launchWith(pkg: String, key: String, value: String): Boolean {
    // For example key "ch" with value "news:12" passes, while a key with digits or a value holding
    // a space or slash makes the call return false.
    if (!key.matches("[a-z]{1,20}".toRegex()) ||
        !value.matches("[A-Za-z0-9_.:|-]{1,80}".toRegex())) return false
    val i = AppList.launchIntent(app, pkg) ?: return false
    // The extra is added to the intent AppList built, so the app's normal launch activity receives
    // it.
    return start(i.putExtra(key, value))
  }

  /** The APL TV app's shelf via its content provider, capped at 60000 chars. */
  @android.webkit.JavascriptInterface
  fun appShelf(): String = try {
    // Only the first column of the first row is read; a null cursor, an empty result or a throwing
    // provider all give "". use closes the cursor.
    app.contentResolver.query(android.net.Uri.parse("content://com.selvabex.apltv.shelf/shelf"),
      null, null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0).orEmpty().take(60_000) else "" } ?: ""
  } catch (e: Exception) { Log.w("APL", "APL TV shelf: $e"); "" }

  /** Opens an http(s) URL with ACTION_VIEW. */
  @android.webkit.JavascriptInterface
  fun openUrl(url: String): Boolean {
    if (!url.matches("^https?://\\S+$".toRegex())) return false
    return start(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  /** The foreground package as seen by the accessibility service. */
  @android.webkit.JavascriptInterface
  fun foreground(): String = KeyService.front

  /** Recently running packages: the accessibility service's list first, then
   *  usage stats of the last four hours, most recent first. */
  @android.webkit.JavascriptInterface
  fun running(): String {
    // LinkedHashSet keeps first-insertion order and drops repeats, so a package seen by both
    // sources keeps its accessibility position.
    val pkgs = LinkedHashSet<String>()
    KeyService.recent().forEach { pkgs.add(it) }
    // Usage stats are consulted only when the app-op is granted.
    if (usageAccess()) try {
      val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as android.app.usage.UsageStatsManager
      val now = System.currentTimeMillis()
      // 4 × 60 × 60,000 = 14,400,000 ms.
      val since = now - 4 * 60 * 60_000  // four hours back
      // Daily buckets can reach back before the window, so the lastTimeUsed filter is what
      // enforces the four hours.
      usm.queryUsageStats(android.app.usage.UsageStatsManager.INTERVAL_DAILY, since, now)
        .filter { it.lastTimeUsed > since && it.packageName != app.packageName }
        .sortedByDescending { it.lastTimeUsed }
        .forEach { pkgs.add(it.packageName) }
    } catch (e: Exception) { /* no usage stats: the accessibility list alone */ }
    // This also strips the launcher from the accessibility list, which the usage filter above does
    // not cover.
    pkgs.remove(app.packageName)  // never list the launcher itself
    return org.json.JSONArray(pkgs.toList()).toString()
  }

  /** Asks the system to kill the given packages' background processes and
   *  reports how many requests went through and how many MB of available
   *  memory were gained. The launcher and the foreground app are skipped. */
  @android.webkit.JavascriptInterface
  fun freeMemory(pkgsJson: String): String {
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    fun memAvail(): Long = ActivityManager.MemoryInfo()
      .apply { am.getMemoryInfo(this) }.availMem
    val before = memAvail()
    // Malformed JSON becomes an empty array, so the result is "closed" 0 with no kills asked.
    val pkgs = try { org.json.JSONArray(pkgsJson) } catch (e: Exception) { org.json.JSONArray() }
    var asked = 0
    val front = KeyService.front  // the foreground app is never killed
    for (i in 0 until pkgs.length()) {
      val p = pkgs.optString(i)
      // Empty entries, the launcher and the current foreground package are skipped.
      if (p.isEmpty() || p == app.packageName || p == front) continue
      // asked counts requests made, not processes confirmed dead; a throwing call is not counted.
      try { am.killBackgroundProcesses(p); asked++ } catch (e: Exception) {}
    }
    // Blocks the calling bridge thread for 800 ms.
    try { Thread.sleep(800) } catch (e: InterruptedException) {}  // let the kills land before measuring
    val after = memAvail()
    // Bytes are divided down to whole MB, so a gain of 5,000,000 bytes reports 4, and a drop in
    // available memory reports 0.
    return JSONObject().put("closed", asked)
      .put("freed", maxOf(0L, (after - before) / (1024 * 1024))).toString()
  }

  /** Available and total memory in bytes. */
  @android.webkit.JavascriptInterface
  fun memory(): String {
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    return JSONObject().put("avail", mi.availMem).put("total", mi.totalMem).toString()
  }

  // --- Volume of STREAM_MUSIC, as a percentage ---------------------------------
  private fun audio() = app.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager

  @android.webkit.JavascriptInterface
  fun volume(): String {
    val a = audio()
    // Coercing the step count to at least 1 keeps the percentage divisions from dividing by zero.
    val max = a.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // Below API 23 the mute state cannot be read and is reported as false.
    val muted = if (Build.VERSION.SDK_INT >= 23)
      a.isStreamMute(android.media.AudioManager.STREAM_MUSIC) else false
    return JSONObject()
      .put("level", Math.round(100f * a.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) / max))
      .put("muted", muted).put("fixed", a.isVolumeFixed).toString()
  }

  /** Sets the volume to a percentage (clamped to 0..100) and returns the
   *  resulting percentage. */
  @android.webkit.JavascriptInterface
  fun setVolume(level: Int): Int {
    val a = audio()
    val max = a.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    val cur = a.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
    // With max 15 and level 50: 50 × 15 / 100 = 7.5, rounded to step 8.
    val want = Math.round(level.coerceIn(0, 100) * max / 100f)
    var res = want
    if (res == cur) {
      // The request rounds to the current step but differs from the current
      // percentage: move one step in its direction so the call changes something.
      val displayed = Math.round(100f * cur / max)
      // Continuing that example with cur 8: displayed is round(800 / 15) = 53, and 50 < 53, so res
      // becomes 7. Steps stay clamped to 0..max.
      if (level != displayed) res = if (level > displayed) (cur + 1).coerceAtMost(max) else
        (cur - 1).coerceAtLeast(0)
    }
    // Flags 0 means no system volume UI is shown.
    try { a.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, res, 0) }
    catch (e: Exception) { Log.w("APL", "volume: $e") }
    // The stream is read again rather than returning res, so a refused or fixed volume reports the
    // real level.
    return Math.round(100f * a.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) / max)
  }

  @android.webkit.JavascriptInterface
  fun setMute(on: Boolean) {
    try {
      if (Build.VERSION.SDK_INT >= 23)
        // API 23 and up mute through adjustStreamVolume; older builds fall back to the deprecated
        // setStreamMute.
        audio().adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
          if (on) android.media.AudioManager.ADJUST_MUTE else android.media.AudioManager.ADJUST_UNMUTE, 0)
      else @Suppress("DEPRECATION")
        audio().setStreamMute(android.media.AudioManager.STREAM_MUSIC, on)
    } catch (e: Exception) { Log.w("APL", "mute: $e") }
  }

  // --- Network, read off the active link --------------------------------------
  // Read-only: transport type, Wi-Fi name and signal, and the link's IPv4
  // address, gateway, DNS server and MAC address.
  @android.webkit.JavascriptInterface
  fun network(): String {
    val j = JSONObject()
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    var type = ""
    var lp: android.net.LinkProperties? = null
    // Only this branch fills lp, so below API 23 no ip, gateway, dns or mac keys appear.
    if (Build.VERSION.SDK_INT >= 23) {
      val net = cm.activeNetwork
      val caps = net?.let { cm.getNetworkCapabilities(it) }
      lp = net?.let { cm.getLinkProperties(it) }
      type = when {
        caps == null -> ""
        // Ethernet is tested before Wi-Fi, so a network carrying both transports reports
        // "Ethernet".
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
        else -> "Other"
      }
    } else { @Suppress("DEPRECATION") val ni = cm.activeNetworkInfo
      // The pre-23 mapping has no cellular case, so mobile data reports "Other".
      type = when { ni == null || !ni.isConnected -> ""
        ni.type == android.net.ConnectivityManager.TYPE_WIFI -> "Wi-Fi"
        ni.type == android.net.ConnectivityManager.TYPE_ETHERNET -> "Ethernet"
        else -> "Other" } }
    // "connected" is derived from the type alone: an empty type means false.
    j.put("connected", type.isNotEmpty()).put("type", type)
    if (type == "Wi-Fi") try {
      @Suppress("DEPRECATION")
      val wm = app.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
      @Suppress("DEPRECATION") val wi = wm.connectionInfo
      // Surrounding quotes are stripped, and the "<unknown ssid>" placeholder becomes an empty
      // name.
      val ssid = wi?.ssid?.trim('"') ?: ""
      j.put("ssid", if (ssid.isEmpty() || ssid == "<unknown ssid>") "" else ssid)
      // calculateSignalLevel with 6 levels gives a value from 0 to 5; no connection info gives 0.
      j.put("signal", if (wi != null) android.net.wifi.WifiManager.calculateSignalLevel(wi.rssi, 6) else 0)
    } catch (e: Exception) {}
    // Each address field is put only when found, so missing data leaves its key out instead of
    // writing an empty string. The MAC bytes are joined as two uppercase hex digits each, such as
    // 0A:1B:….
    lp?.let { link ->
      link.linkAddresses.firstOrNull { it.address is java.net.Inet4Address }
        ?.let { j.put("ip", it.address.hostAddress) }
      // Among default routes that have a gateway, an IPv4 gateway is preferred, otherwise the
      // first one.
      link.routes.filter { it.isDefaultRoute && it.gateway != null }.mapNotNull { it.gateway }
        .let { r -> (r.firstOrNull { it is java.net.Inet4Address } ?: r.firstOrNull()) }
        ?.let { j.put("gateway", it.hostAddress) }
      // DNS follows the same rule: the first IPv4 server, otherwise the first listed.
      val dns = link.dnsServers
      (dns.firstOrNull { it is java.net.Inet4Address } ?: dns.firstOrNull())
        ?.let { j.put("dns", it.hostAddress) }
      // hardware address of the active interface
      link.interfaceName?.let { name ->
        try { java.net.NetworkInterface.getByName(name)?.hardwareAddress
          ?.let { mac -> if (mac.isNotEmpty()) j.put("mac", mac.joinToString(":") { "%02X".format(it) }) } }
        catch (e: Exception) { /* unreadable on this build */ }
      }
    }
    return j.toString()
  }

  // --- Storage + display ------------------------------------------------------
  @android.webkit.JavascriptInterface
  fun storage(): String {
    // free and total bytes of the data partition
    val s = android.os.StatFs(android.os.Environment.getDataDirectory().path)
    // availableBytes is the space usable by apps, which can be below the partition's raw free
    // space.
    return JSONObject().put("free", s.availableBytes).put("total", s.totalBytes).toString()
  }

  @android.webkit.JavascriptInterface
  fun display(): String {
    // Panel mode and refresh rate, the real size of the UI frame, and whether
    // any HDR type is supported.
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
    val d = wm.defaultDisplay
    val j = JSONObject()
    @Suppress("DEPRECATION")
    if (Build.VERSION.SDK_INT >= 23) { val m = d.mode
      // The panel size comes from the display mode, while "ui" below is the real frame size; the
      // rate is rounded, so 59.94 Hz reports 60.
      j.put("panel", "${m.physicalWidth} × ${m.physicalHeight}").put("hz", Math.round(m.refreshRate)) }
    val pt = android.graphics.Point(); d.getRealSize(pt)
    j.put("ui", "${pt.x} × ${pt.y}")
    if (Build.VERSION.SDK_INT >= 24)
      // Null capabilities or an empty type list both report false.
      j.put("hdr", d.hdrCapabilities?.supportedHdrTypes?.isNotEmpty() == true)
    return j.toString()
  }

  // --- Targeted settings: each name to its own screen ------------------------
  @android.webkit.JavascriptInterface
  fun openSettings(which: String): Boolean {
    // "wifi" and "network" share a screen, as do "display" and "picture"; unknown names and
    // "settings" go to the root settings.
    val action = when (which) {
      "about" -> Settings.ACTION_DEVICE_INFO_SETTINGS
      "date" -> Settings.ACTION_DATE_SETTINGS
      "display" -> Settings.ACTION_DISPLAY_SETTINGS
      "sound" -> Settings.ACTION_SOUND_SETTINGS
      "wifi", "network" -> Settings.ACTION_WIFI_SETTINGS
      "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
      "language" -> Settings.ACTION_LOCALE_SETTINGS
      "home" -> Settings.ACTION_HOME_SETTINGS
      "apps" -> Settings.ACTION_APPLICATION_SETTINGS
      "storage" -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
      "inputs" -> "android.settings.TV_INPUT_SETTINGS"
      "overlay" -> if (Build.VERSION.SDK_INT >= 23) Settings.ACTION_MANAGE_OVERLAY_PERMISSION
        else Settings.ACTION_SETTINGS
      "accessibility" -> Settings.ACTION_ACCESSIBILITY_SETTINGS
      "picture" -> Settings.ACTION_DISPLAY_SETTINGS
      else -> Settings.ACTION_SETTINGS  // "settings"
    }
    // Per-app screen first (overlay and "app:<pkg>"), then the direct screen,
    // then the root settings - each tier only if the one before failed.
    val direct = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val perAppScreen = which == "overlay" || which.startsWith("app:")
    if (perAppScreen) {
      // "app:" is four characters, so "app:com.x" yields the package "com.x"; "overlay" targets
      // this launcher's own package.
      val pkg = if (which.startsWith("app:")) which.substring(4) else app.packageName
      val perApp = Intent(if (which == "overlay") action else Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // For "app:com.x" the order is the details screen for com.x, then the root settings (its
      // direct action), then the root again.
      if (start(perApp)) return true
    }
    if (start(direct)) return true
    // "settings" skips this retry because its direct intent already was the root screen.
    if (which != "settings" && start(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))) return true
    return false
  }

  /** Asks for the home role through RoleManager on API 29+, otherwise opens
   *  the home settings. Returns "held", "kept", "role", "settings" or "". */
  @android.webkit.JavascriptInterface
  fun requestHome(): String {
    // The role dialog must be started for a result from an activity, so without a live
    // MainActivity this path is skipped.
    val a = MainActivity.current
    if (Build.VERSION.SDK_INT >= 29 && a != null) try {
      val rm = app.getSystemService(RoleManager::class.java)
      if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
        // already held: report the state instead of showing the dialog
        if (rm.isRoleHeld(RoleManager.ROLE_HOME))
          // A held role reports "held" when AppList also sees the launcher as default home,
          // otherwise "kept".
          return if (AppList.isDefaultHome(app)) "held" else "kept"
        val intent = rm.createRequestRoleIntent(RoleManager.ROLE_HOME)
        // The dialog is only posted; "role" means it was requested, not that the role was granted.
        Web.onMain { try { a.startActivityForResult(intent, MainActivity.REQUEST_HOME) }
          catch (e: Exception) { Log.w("APL", "role: $e") } }
        return "role"
      }
    } catch (e: Exception) { Log.w("APL", "role: $e") }
    // Reached below API 29, with no activity, when the role is unavailable, or after an exception.
    if (start(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))) return "settings"
    return ""
  }

  /** Opens another home activity, Google TV's launcher preferred. */
  @android.webkit.JavascriptInterface
  fun openSystemHome(): Boolean {
    // The preferred launcher package is chosen when present, otherwise the first other home; none
    // at all returns false.
    val target = AppList.otherHomes(app)
      .let { list -> list.firstOrNull { it.packageName == AppList.GOOGLE_TV_HOME } ?: list.firstOrNull() }
      ?: return false
    // 10 × 60 × 1000 = 600,000 ms, granted before the start and whether or not the start succeeds.
    KeyService.allowStockHome(10L * 60 * 1000)  // ten minutes
    // setComponent sends the home intent to exactly that activity, so no chooser appears.
    return start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
      .setComponent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
  }

  /** The label of the other system home: "Google TV" for its launcher,
   *  otherwise the app label. */
  @android.webkit.JavascriptInterface
  fun systemHomeName(): String {
    val list = AppList.otherHomes(app)
    // The same package test as openSystemHome, so the name shown matches the home that would open.
    if (list.any { it.packageName == AppList.GOOGLE_TV_HOME }) return "Google TV"
    val t = list.firstOrNull() ?: return ""
    // A label lookup failure gives "", the same as having no other home.
    return try { app.packageManager.getApplicationLabel(
      app.packageManager.getApplicationInfo(t.packageName, 0)).toString() } catch (e: Exception) { "" }
  }

  /** Starts an activity; false when none is found or it is not allowed. */
  private fun start(i: Intent): Boolean = try { app.startActivity(i); true }
    catch (e: ActivityNotFoundException) { false }
    catch (e: SecurityException) { Log.w("APL", "start: $e"); false }
}
