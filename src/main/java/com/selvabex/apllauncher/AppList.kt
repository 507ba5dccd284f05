package com.selvabex.apllauncher

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// Builds the installed-app list: every app with a LEANBACK_LAUNCHER activity (system
// apps included) plus non-system apps that only have a LAUNCHER activity.
object AppList {
    const val URL = "https://apl.apps/"
    const val GOOGLE_TV_HOME = "com.google.android.apps.tv.launcherx"
    private val lock = Any()

    // Enumerate, write icon/banner pngs into filesDir/apps (skipping the ones that are
    // already there by package+last update time), and return the apps as a JSON array.
    // Guarded by lock.
    fun load(ctx: Context): String = synchronized(lock) {
        val pm = ctx.packageManager
        val arr = JSONArray()
        val seen = HashSet<String>()
        val dir = File(ctx.filesDir, "apps").apply { mkdirs() }
        val keep = HashSet<String>()
        // TV launcher activities first, then phone launcher activities of packages
        // that have no TV entry.
        for (cat in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
            val isTv = cat == Intent.CATEGORY_LEANBACK_LAUNCHER
            val q = Intent(Intent.ACTION_MAIN).addCategory(cat)
            val list = try { pm.queryIntentActivities(q, 0) } catch (_: Exception) { emptyList() }
            for (ri in list) {
                val ai = ri.activityInfo ?: continue
                val packageName = ai.packageName
                // seen lets each package appear once. Because the TV pass runs first, a package
                // with both activities is listed as TV.
                if (packageName == ctx.packageName || !seen.add(packageName)) continue
                val isSystem = (ai.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                // System apps without a TV launcher activity are skipped.
                if (!isTv && isSystem) continue
                // 0 is used when the lookup fails, which still gives a stable file name.
                val ver = try { pm.getPackageInfo(packageName, 0).lastUpdateTime } catch (_: Exception) { 0L }
                try {
                    // The update time is part of the file name, so an updated package gets new
                    // files and the old ones fall out of keep and are deleted.
                    val base = safe(packageName) + "-" + ver
                    val o = JSONObject().put("id", packageName).put("name", ri.loadLabel(pm).toString().trim())
                        .put("tv", isTv).put("system", isSystem)
                    File(dir, "$base-icon.png").let {
                        if (!ok(it)) write(ri.loadIcon(pm), it, 192, 192)
                        // Checked again because write swallows its errors; on failure the entry
                        // simply has no icon.
                        if (ok(it)) { o.put("icon", URL + it.name); keep.add(it.name) }
                    }
                    if (isTv) {
                        val bannerFile = File(dir, "$base-banner.png")
                        // This marker records that the app has no banner, so loadBanner is not
                        // retried on every load.
                        val noBannerFile = File(dir, "$base-banner.none")
                        if (!ok(bannerFile) && !noBannerFile.exists()) {
                            (ai.loadBanner(pm) ?: ai.applicationInfo.loadBanner(pm))?.let { write(it, bannerFile, 640, 360) }
                                ?: run { noBannerFile.createNewFile() }
                        }
                        // The marker is kept as well, or the cleanup would delete it and the
                        // lookup would run again.
                        if (ok(bannerFile)) { o.put("banner", URL + bannerFile.name); keep.add(bannerFile.name) } else keep.add(noBannerFile.name)
                    }
                    arr.put(o)
                } catch (e: Exception) { Log.w("APL", "app $packageName: $e") }
            }
        }
        // Drop pngs of uninstalled/updated packages so the cache doesn't grow.
        dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
        arr.toString()
    }

    private fun ok(f: File) = f.isFile && f.length() > 0

    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9._-]"), "_")

    // Writes through a tmp file and a rename so a half-written png is never read.
    private fun write(d: Drawable, out: File, w: Int, h: Int) {
        try {
            // A bitmap at least half the target width is stored as is; for a 192 icon that means
            // 96 pixels or wider. Smaller or non-bitmap drawables are redrawn.
            val bmp = if (d is BitmapDrawable && d.bitmap != null && d.bitmap.width >= w / 2) d.bitmap else {
                val iw = d.intrinsicWidth.takeIf { it > 0 } ?: w
                val ih = d.intrinsicHeight.takeIf { it > 0 } ?: h
                // The scale fills both target sides and never shrinks. A 48x48 drawable for a
                // 192x192 target gets s = 4, giving 192x192. A non-positive intrinsic size falls
                // back to the target size.
                val s = max(w / iw.toFloat(), h / ih.toFloat()).coerceAtLeast(1f)
                Bitmap.createBitmap(
                    max(1, (iw * s).roundToInt()), max(1, (ih * s).roundToInt()),
                    Bitmap.Config.ARGB_8888,
                ).also { b -> d.setBounds(0, 0, b.width, b.height); d.draw(Canvas(b)) }
            }
            val tmp = File(out.parentFile, out.name + ".tmp")
            FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The rename result is ignored; if it fails, ok() is false and the entry goes without
            // the image. A leftover .tmp is never in keep, so the cleanup removes it.
            tmp.renameTo(out)
        } catch (e: Exception) { Log.w("APL", "icon ${out.name}: $e") }
    }

    fun launchIntent(ctx: Context, pkg: String): Intent? =
        (ctx.packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: ctx.packageManager.getLaunchIntentForPackage(pkg))?.apply {
            // NEW_TASK is required when the intent is started from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }

    fun isInstalled(ctx: Context, pkg: String) = try {
        ctx.packageManager.getApplicationInfo(pkg, 0); true
    } catch (_: PackageManager.NameNotFoundException) { false }

    // Other apps that register a HOME activity, excluding our own package, Settings,
    // the TV settings package and Android's FallbackHome.
    fun otherHomes(ctx: Context): List<ComponentName> {
        val pm = ctx.packageManager
        val q = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return pm.queryIntentActivities(q, 0)
            .mapNotNull { it.activityInfo }
            .filter {
                it.packageName != ctx.packageName &&
                    it.packageName != "com.android.settings" &&
                    !it.packageName.startsWith("com.android.tv.settings") &&
                    !it.name.contains("FallbackHome")
            }
            .map { ComponentName(it.packageName, it.name) }
    }

    // Whether the HOME intent resolves to our package by default.
    fun isDefaultHome(ctx: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return ctx.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == ctx.packageName
    }

    // Whether a home app other than us has a higher intent-filter priority than ours.
    fun stockHomeWins(ctx: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val candidates = ctx.packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
        // If we are not among the candidates, any other home with priority above 0 wins.
        val ours = candidates.firstOrNull { it.activityInfo?.packageName == ctx.packageName }?.priority ?: 0
        return candidates.any {
            it.activityInfo != null && it.activityInfo.packageName != ctx.packageName && it.priority > ours
        }
    }

    // Whether we hold the HOME role (API 29+, when the role is available); otherwise
    // whether the HOME intent resolves to us.
    fun isChosenHome(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                val rm = ctx.getSystemService(RoleManager::class.java)
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return rm.isRoleHeld(RoleManager.ROLE_HOME)
                }
            } catch (_: Exception) { /* fall through to resolution-based check below */ }
        }
        return isDefaultHome(ctx)
    }

    // Whether the Google TV home app is installed.
    fun isGoogleTv(ctx: Context) = isInstalled(ctx, GOOGLE_TV_HOME)
}
