/*
 * Runs the player channels end to end through DartHost. A platform view is created on
 * flutter/platform_views, calls on teldario/live_player name viewId 1, and the onEvent messages
 * Dart receives are checked in order. Media comes from small YUV4MPEG2 files in temp storage or
 * from a local HttpServer. until() advances the host in 20 ms steps until an expected event
 * arrives. The display mode tests set the display's refresh rates with host.display and read the
 * chosen mode with host.preferredMode.
 */
package com.teldario.teldario_tv.player

import com.sun.net.httpserver.HttpServer
import io.flutter.console.DartHost
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val toDart = ArrayList<String>()
    private val host = DartHost { toDart += it }
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
    }

    /** A YUV4MPEG2 file of [frames] 2x2 frames at [fps]. */
    private fun y4m(frames: Int, fps: String = "25:1"): File = File.createTempFile("clip", ".y4m").apply {
        // Each 2x2 4:2:0 frame takes 6 bytes, 4 for luma and 1 for each chroma plane, so 10 frames
        // at 25:1 last 400 ms.
        writeBytes("YUV4MPEG2 W2 H2 F$fps C420jpeg\n".toByteArray() + ("FRAME\n" + "\u0000".repeat(6)).repeat(frames).toByteArray())
    }

    private fun view(type: String) = host.call(
        "flutter/platform_views", "create", """{"id":1,"viewType":"teldario/$type","params":{}}""",
    )

    private fun player(method: String, args: String = "") = host.call("teldario/live_player", method, """{"viewId":1$args}""")

    /** The events Dart has received, as "type" or "type value". */
    private fun events() = toDart.filter { it.startsWith("<- teldario/live_player onEvent") }.map {
        val e = org.json.JSONObject(it.substringAfter("onEvent "))
        // Each event is reduced to its type plus the first of state, playing, attempt or reason
        // that is present, for example "error 1" or "offline fatal".
        listOfNotNull(e.getString("type"), e.opt("state") ?: e.opt("playing") ?: e.opt("attempt") ?: e.opt("reason"))
            .joinToString(" ")
    }

    private fun until(what: String, timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (events().none { it.startsWith(what) }) {
            // The message lists the events seen so far, so a timeout shows how far playback got.
            assertTrue("no $what in ${events()}", System.currentTimeMillis() < end)
            host.pass(20)
        }
    }

    @Test
    fun `a VLC VOD plays to its end, its calls reaching the player under its viewId`() {
        assertEquals("-> 1", view("vlc_player_view"))
        player("open", ""","url":"${y4m(10).path}","vod":true""")
        until("playing true")
        // Ten frames at 25 fps give a duration of 10 / 25 s = 400 ms.
        assertEquals("-> 400", player("getDuration"))
        until("ended")
        assertEquals(listOf("state BUFFERING", "state READY", "playing true", "playing false", "state ENDED", "ended"), events())
        // Every onEvent carries viewId 1, and a call for an unregistered viewId 7 returns the
        // no_player error.
        assertTrue(toDart.all { !it.contains("onEvent") || it.contains("\"viewId\":1") })
        assertEquals("-> error no_player No player for viewId 7", host.call("teldario/live_player", "play", """{"viewId":7}"""))
    }

    @Test
    fun `a live stream is retried up to maxRetries, counting again after a success, then offline`() {
        val clip = y4m(3).readBytes()
        var requests = 0
        val agents = ArrayList<String?>()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/live") { ex ->
                agents += ex.requestHeaders.getFirst("User-Agent")
                // Two streams that end, then the channel is gone.
                if (++requests <= 2) ex.sendResponseHeaders(200, clip.size.toLong()) else ex.sendResponseHeaders(404, -1)
                ex.responseBody.use { if (requests <= 2) it.write(clip) }
            }
            start()
        }
        view("vlc_player_view")
        val url = "http://127.0.0.1:${server!!.address.port}/live"
        // With maxRetries 1, the first stream ends and gives error attempt 1. The second request
        // succeeds, so the count starts again, and its end gives attempt 1 again. The third
        // request gets a 404 with the limit reached, which leads to offline. Every request carries
        // the header.
        player("open", ""","url":"$url","maxRetries":1,"headers":{"User-Agent":"TeldarioTV/1"}""")
        until("offline")
        assertEquals(listOf("error 1", "error 1", "offline max_retries_exceeded"), events().filter { it.startsWith("error") || it.startsWith("offline") })
        assertEquals(listOf("TeldarioTV/1", "TeldarioTV/1", "TeldarioTV/1"), agents)
    }

    @Test
    fun `a missing VOD file is offline at once`() {
        view("vlc_player_view")
        player("open", ""","url":"/nonexistent/clip.y4m","vod":true""")
        // A VOD is never retried, so a missing file goes from BUFFERING straight to offline with
        // reason fatal.
        until("offline fatal")
        assertEquals(listOf("state BUFFERING", "offline fatal"), events())
    }

    @Test
    fun `the display follows a 25 fps VLC stream to 50 Hz and stop puts it back`() {
        // 25 fps fits 50 Hz as 2 × 25. For 60 Hz, 60 / 25 rounds to 2, which is off by 10 Hz, so
        // that mode is excluded.
        host.display(listOf(50f, 60f))
        view("vlc_player_view")
        player("open", ""","url":"${y4m(100).path}","vod":true""")
        until("playing true")
        // Waiting 1100 ms covers the matcher's one-second delay before it switches.
        host.pass(1100)
        assertTrue(host.preferredMode(), host.preferredMode().endsWith(" 50.0 Hz"))
        player("stop")
        assertEquals("preferred mode: none", host.preferredMode())
    }

    @Test
    fun `snap takes the usual rate within half a percent`() {
        // 23.9 is 0.076 from 23.976, within its 0.5% of about 0.12, and 26 is 1 away from 25,
        // beyond 0.125, so it stays as it is.
        assertEquals(24000f / 1001, DisplayModeMatcher.snap(23.9f), 0.001f)
        assertEquals(25f, DisplayModeMatcher.snap(25.1f), 0.001f)
        assertEquals(60000f / 1001, DisplayModeMatcher.snap(59.9f), 0.001f)
        assertEquals(26f, DisplayModeMatcher.snap(26f), 0f)
    }

    @Test
    fun `the display takes the lowest whole multiple, after a delay that cancel drops`() {
        val matcher = DisplayModeMatcher(host.activity, "test")
        val window = host.activity.window
        fun choose(fps: Float, vararg rates: Float): String {
            host.display(rates.toList())
            // Clearing the preferred mode before each case lets "none" mean that no switch was
            // made.
            window.attributes = window.attributes.apply { preferredDisplayModeId = 0 }
            matcher.match(fps, null)
            host.pass(1100)
            return host.preferredMode()
        }
        // 24 Hz is 0.024 off 23.976, beyond 24 × 0.0005 = 0.012, while 47.952 is exactly 2 ×
        // 23.976, so that rate is chosen.
        assertTrue(choose(24000f / 1001, 24f, 47.952f, 60f).endsWith(" 47.952 Hz"))
        // Both 59.94 and 119.88 are exact multiples of 29.97, and the lower rate wins.
        assertTrue(choose(30000f / 1001, 60f, 59.94f, 119.88f).endsWith(" 59.94 Hz"))
        // No mode is a whole multiple of 25 among these rates, so the display is kept unchanged.
        assertEquals("preferred mode: none", choose(25f, 60f))
        // A second stream switching over the first one: restore returns to no preference.
        host.display(listOf(50f, 60f))
        matcher.match(25f, null)
        host.pass(1100)
        matcher.match(30f, null)
        host.pass(1100)
        // The undo kept from the first switch sets the preference back to 0, not to the 50 Hz mode
        // chosen in between.
        matcher.restore()
        assertEquals("preferred mode: none", host.preferredMode())
        host.display(listOf(50f, 60f))
        matcher.match(25f, null)
        // Cancelling within the delay drops the switch, so nothing changes even after the delay
        // has passed.
        matcher.cancel()
        host.pass(1100)
        assertEquals("preferred mode: none", host.preferredMode())
    }

    @Test
    fun `a live player VOD plays to its end on the device's MediaPlayer`() {
        view("live_player_view")
        player("open", ""","url":"${y4m(10).path}","vod":true""")
        until("ended")
        assertEquals(listOf("state BUFFERING", "state READY", "playing true", "playing false", "state ENDED", "ended"), events())
    }

    @Test
    fun `a live player source that cannot be read is retried, then offline`() {
        view("live_player_view")
        // The path can never be opened, so no success resets the count: attempts 1 and 2, then
        // offline.
        player("open", ""","url":"/nonexistent/live","maxRetries":2""")
        until("offline")
        assertEquals(listOf("error 1", "error 2", "offline max_retries_exceeded"), events().filter { !it.startsWith("state") })
    }

    @Test
    fun `disposing a view releases its player`() {
        val created = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> created += shadow }
        view("live_player_view")
        player("open", ""","url":"${y4m(100).path}"""")
        host.call("flutter/platform_views", "dispose", """{"id":1}""")
        // Disposing the view releases its single MediaPlayer, leaving it in the END state, and the
        // viewId no longer resolves.
        assertEquals(ShadowMediaPlayer.State.END, created.single().state)
        assertEquals("-> error no_player No player for viewId 1", player("getDuration"))
    }

    @Test
    fun `engine cleanup disposes the players left and silences later PiP callbacks`() {
        val created = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> created += shadow }
        view("live_player_view")
        player("open", ""","url":"${y4m(100).path}"""")
        host.idle()
        toDart.clear()
        // Stopping and destroying the activity disposes the remaining player, and later PiP
        // changes send nothing to Dart.
        host.controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, created.single().state)
        host.activity.onPictureInPictureModeChanged(true, host.activity.resources.configuration)
        host.pass(100)
        assertEquals(emptyList<String>(), toDart.filter { it.startsWith("<-") })
    }
}
