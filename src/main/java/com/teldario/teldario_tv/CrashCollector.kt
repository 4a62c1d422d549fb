package com.teldario.teldario_tv

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

import org.json.JSONObject

/**
 * Grava crashes do app pra serem coletados depois via `collect`.
 *
 * Dois caminhos:
 *  - Java: handler global escreve 1 JSON por crash em crash_reports/.
 *  - ANRs + restarts do SO: API 30+ ApplicationExitInfo. Gera entrada
 *    sintetica no mesmo formato que o JSON java.
 *
 * Alem disso, `note(key, value)` guarda contexto num SharedPreferences à parte
 * que vai em `context` de cada crash Java e de cada saida registrada.
 */
object CrashCollector {
    private const val PREFS = "teldario_crash"
    private const val KEY_LAST_EXIT = "last_exit_ts"
    private const val MAX_FILES = 10

    @Volatile private var appContext: Context? = null

    // Snapshot das notas de contexto pra anexar em `context`. Best-effort:
    // qualquer erro devolve o que ja foi lido — nunca pode impedir o crash de
    // ser gravado.
    private fun contextSnapshot(ctx: Context): Map<String, String> {
        val out = HashMap<String, String>()
        try {
            for ((k, v) in ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all) {
                // Only ctx_ keys with String values are kept. The Long last_exit_ts in the same
                // prefs file is never included.
                if (k.startsWith("ctx_") && v is String) out[k.removePrefix("ctx_")] = v
            }
        } catch (t: Throwable) {
        }
        return out
    }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "crash_reports").apply { mkdirs() }

    // Lê getHistoricalProcessExitReasons e lembra em SharedPrefs o timestamp
    // mais novo ja visto pra so reportar saidas novas.
    private fun exitReasons(ctx: Context): List<Map<String, Any?>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val out = ArrayList<Map<String, Any?>>()
        try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lastSeen = prefs.getLong(KEY_LAST_EXIT, 0L)
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A pid of 0 and a maxNum of 0 ask for every recorded exit of this package.
            val list = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 0)
            var newest = lastSeen
            // Snapshot do contexto uma unica vez pra todas as saidas deste ciclo.
            val ctxSnap = JSONObject(contextSnapshot(ctx)).toString()
            for (e in list) {
                // Exits at or before the saved watermark were already reported. The watermark
                // still advances for exits that are filtered out below, so skipped exits are never
                // reconsidered.
                if (e.timestamp <= lastSeen) continue
                if (e.timestamp > newest) newest = e.timestamp
                val title = reasonName(e.reason) ?: continue
                // dropar LOW_MEMORY/SIGNALED quando o app nao estava visivel
                if ((title == "LOW_MEMORY" || title == "SIGNALED") &&
                    e.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                ) continue
                var stack = ""
                if (e.reason == ApplicationExitInfo.REASON_ANR) {
                    try {
                        e.traceInputStream?.use { ins ->
                            BufferedReader(InputStreamReader(ins, Charsets.UTF_8)).use { r ->
                                val buf = CharArray(12_000)
                                // One read returns at most 12,000 chars and may return fewer. Only
                                // that first chunk is kept as the stack.
                                val n = r.read(buf)
                                if (n > 0) stack = String(buf, 0, n)
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
                val msg = (e.description ?: "") +
                    " | status=${e.status} | importance=${e.importance}" +
                    " | pss=${e.pss / 1024}MB rss=${e.rss / 1024}MB"
                out.add(
                    mapOf(
                        "kind" to "exit",
                        "title" to title,
                        "message" to msg,
                        "stack" to stack,
                        "happened_at" to e.timestamp,
                        "context" to ctxSnap,
                    )
                )
            }
            // The watermark is written only after the loop finishes. If anything above throws, it
            // stays put, and the exits gathered so far may be returned again on the next collect.
            if (newest > lastSeen) prefs.edit().putLong(KEY_LAST_EXIT, newest).apply()
        } catch (_: Throwable) {
        }
        return out
    }

    private fun reasonName(r: Int): String? = when (r) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        else -> null
    }

    /** Devolve os crashes pendentes (deleta após ler) e as saidas novas do processo */
    fun collect(ctx: Context): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        try {
            // Names are java_<millis>, so sorting by name gives time order while the millis have
            // the same digit count.
            dir(ctx).listFiles()?.sortedBy { it.name }?.forEach { f ->
                try {
                    val json = f.readText()
                    val o = JSONObject(json)
                    val map = HashMap<String, Any?>()
                    for (k in o.keys()) {
                        // 'context' é um objeto aninhado no arquivo — vira String.
                        map[k] = if (k == "context") {
                            // Java files store context as a nested object. It is turned into a
                            // String here so it matches the string context of exit entries.
                            o.optJSONObject(k)?.toString()
                        } else {
                            o.get(k)
                        }
                    }
                    out.add(map)
                } catch (_: Throwable) {
                    // arquivo ilegivel — pula esse arquivo
                }
                // The file is deleted even when parsing fails, so an unreadable file is not
                // retried on every collect.
                f.delete()
            }
        } catch (_: Throwable) {
        }
        out.addAll(exitReasons(ctx))
        return out
    }

    // Spec do device pro diagnostico.
    fun deviceInfo(ctx: Context): Map<String, Any?> {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // totalMem is in bytes. For example, 2147483648 gives 2048.
        val ramMb = (mi.totalMem / (1024 * 1024)).toInt()
        return mapOf(
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "os" to "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
            "ram_mb" to ramMb,
            "low_ram" to am.isLowRamDevice,
            "fire_tv" to ctx.packageManager.hasSystemFeature("amazon.hardware.fire_tv"),
        )
    }

    /** Instala handler global de crashes Java. So a primeira chamada tem efeito */
    fun install(ctx: Context) {
        if (appContext != null) return // evita encadear o handler duas vezes
        val app = ctx.applicationContext
        appContext = app
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val d = dir(app)
                // nao enche o disco em bug lógico que crasha em loop
                if ((d.listFiles()?.size ?: 0) < MAX_FILES) {
                    val o = JSONObject()
                        .put("kind", "java")
                        .put("title", "${e.javaClass.name}: ${e.message ?: ""}".take(300))
                        .put("message", "thread=${t.name}")
                        .put("stack", e.stackTraceToString().take(16_000))
                        .put("happened_at", System.currentTimeMillis())
                        .put("context", JSONObject(contextSnapshot(app)))
                    val f = File(dir(app), "java_${System.currentTimeMillis()}.json")
                    f.outputStream().use { it.write(o.toString().toByteArray(Charsets.UTF_8)) }
                }
            } catch (_: Throwable) {
            }
            // This always runs, even if writing the report failed, so the previous handler still
            // gets the crash.
            prev?.uncaughtException(t, e)
        }
    }

    /** Grava uma nota de contexto. Aparece em `context` de todo crash */
    fun note(key: String, value: String) {
        try {
            // Before install, appContext is null and the note is silently dropped.
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()?.putString("ctx_$key", value)?.apply()
        } catch (_: Throwable) {
        }
    }
}
