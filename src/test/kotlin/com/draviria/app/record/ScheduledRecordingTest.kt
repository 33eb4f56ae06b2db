/*
 * Exercises booked recordings under Robolectric. RecordingScheduler.schedule stores a booking and
 * arms its alarms. fireStart then finds the start alarm, sends it, idles the main looper, and runs
 * or reuses ScheduledRecordingService with the intent that was started. Progress is observed
 * through the shared RecordingController and the booking's status and note in the database. The
 * singletons are reset at construction, and every service created here is destroyed after each
 * test, along with the recording and the server. The cases are: a normal recording, an overlap, a
 * stop during link lookup, a deleted booking, two files in one minute, and re-arming after a
 * reboot.
 */
package com.draviria.app.record

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ScheduledRecording
import com.draviria.app.data.ServerEntry
import com.draviria.app.forgetSingletons
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
class ScheduledRecordingTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order. Placing this first
     * means Repository.get below returns a fresh repository.
     */
    init { forgetSingletons() }

    private val server = ProviderServer().start()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = Repository.get(app)
    /**
     * The shadow exposes the alarms that are currently armed, so tests can count them and send
     * them.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * This line's id is the default serverId for book().
     */
    private val lineId = repo.saveServer(ServerEntry(name = "Demo", url = server.url, login = "demo", password = "secret", type = LineType.XTREAM))

    /**
     * The services built in fireStart are kept here so stop() can destroy them. A service that is
     * reused gets no second entry.
     */
    private val services = ArrayList<ScheduledRecordingService>()

    @After
    fun stop() {
        // A recording left running would keep its player posting to the main looper after the test.
        services.forEach { it.onDestroy() }
        // RecordingController is shared by all tests, so a recording left open would carry into
        // the next one.
        RecordingController.stop()
        server.stop()
    }

    /**
     * The booking starts now and stops seconds × 1000 ms later, so book("101", 4) ends 4,000 ms
     * after it starts. The returned booking carries the id the alarms are keyed on.
     */
    private fun book(channel: String, seconds: Long, serverId: Long = lineId): ScheduledRecording {
        val now = System.currentTimeMillis()
        return RecordingScheduler.schedule(app, ScheduledRecording(serverId = serverId, channelId = channel, channelName = "Channel $channel",
            cmd = channel, title = "Show on $channel", startMillis = now, stopMillis = now + seconds * 1000))
    }

    /** Fires the booking's start alarm and runs the service the receiver starts. */
    private fun fireStart(id: Long, running: ScheduledRecordingService? = null): ScheduledRecordingService {
        // Each booking arms two alarms. The one whose action ends in START and whose scheduled_id
        // matches is taken; first() throws if there is none.
        alarms.scheduledAlarms.first { alarm ->
            val intent = shadowOf(alarm.operation!!).savedIntent
            intent.getLongExtra("scheduled_id", 0) == id && intent.action?.endsWith("START") == true
        }.operation!!.send()
        // Idling runs the receiver that the alarm intent reaches, which starts the service.
        shadowOf(Looper.getMainLooper()).idle()
        // This takes the most recent service start the receiver made.
        val intent = shadowOf(app).nextStartedService
        // A service already running gets the new start, as Android delivers it.
        if (running != null) return running.also { it.onStartCommand(intent, 0, 2) }
        // A fresh service is created and given start id 1, while a reused one gets id 2 above.
        return Robolectric.buildService(ScheduledRecordingService::class.java, intent).create().startCommand(0, 1).get().also { services += it }
    }

    /**
     * Polls for up to 15 s of real time. Each round moves the Robolectric clock on by 20 ms, runs
     * the looper tasks, and sleeps 10 ms so background threads can progress. The final assert
     * fails the test on a timeout.
     */
    private fun waitUntil(what: () -> Boolean) {
        val deadline = System.nanoTime() + 15_000_000_000L
        while (!what() && System.nanoTime() < deadline) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    @Test
    fun `a booking records the booked line's stream at its time and is marked done with its size`() {
        repo.prefs.recordNetwork = "any"
        // The booking is on the first line while another one is active.
        val other = repo.saveServer(ServerEntry(name = "Other", url = server.url, login = "demo", password = "wrong", type = LineType.XTREAM))
        repo.activate(other)
        val booking = book("101", 4)
        // One booking arms two alarms.
        assertEquals(2, alarms.scheduledAlarms.size)
        fireStart(booking.id)
        waitUntil { RecordingController.bytes > 0 }
        // The stream was requested with the booked line's credentials, not with those of the
        // active line.
        assertTrue(server.requests.any { it.startsWith("/live/demo/secret/101.ts") })
        assertEquals("recording", repo.db.getScheduled(booking.id)!!.status)
        waitUntil { repo.db.getScheduled(booking.id)!!.status != "recording" }
        val done = repo.db.getScheduled(booking.id)!!
        assertEquals("done", done.status)
        val saved = File(RecordingController.directory(app), RecordingController.status.value.fileName)
        // The note must give the saved file's size in the same format as formatSize.
        assertEquals("Saved ${formatSize(saved.length())}", done.note)
    }

    @Test
    fun `a booking that starts while another records is skipped and the other goes on`() {
        repo.prefs.recordNetwork = "any"
        // 1,800 s keeps the first recording running while the second booking fires.
        val first = book("101", 1800)
        val service = fireStart(first.id)
        waitUntil { RecordingController.status.value.active }
        val second = book("201", 1800)
        // The second start is delivered to the running service rather than a new one.
        fireStart(second.id, service)
        assertEquals("failed", repo.db.getScheduled(second.id)!!.status)
        assertEquals("Skipped: another recording was already running.", repo.db.getScheduled(second.id)!!.note)
        assertTrue(RecordingController.isActive)
        assertEquals("recording", repo.db.getScheduled(first.id)!!.status)
        // The second booking's stop alarm leaves the first recording alone.
        service.onStartCommand(Intent(app, ScheduledRecordingService::class.java).setAction("com.draviria.app.record.SCHED_STOP").putExtra("id", second.id), 0, 2)
        // That stop carried the second booking's id under "id", so the first recording must keep
        // going.
        assertTrue(RecordingController.isActive)
    }

    @Test
    fun `a stop while the booked link is resolved leaves nothing recording`() {
        repo.prefs.recordNetwork = "any"
        val booking = book("101", 1800)
        val service = fireStart(booking.id)
        // Right after the start, nothing records yet, because the booked link is still being
        // looked up.
        assertFalse(RecordingController.isActive)
        service.onStartCommand(Intent(app, ScheduledRecordingService::class.java).setAction("com.draviria.app.record.SCHED_STOP").putExtra("id", booking.id), 0, 2)
        // About 2 s of Robolectric time and at least 1 s of real time give the lookup time to
        // finish. Even then, no recording may begin.
        repeat(100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse(RecordingController.isActive)
    }

    @Test
    fun `a booking deleted before its alarm still comes to the foreground, then stops`() {
        val booking = book("101", 1800)
        repo.db.deleteScheduled(booking.id)
        val service = fireStart(booking.id)
        // The service must still reach the foreground with this notification id, even with no
        // booking to run, before it stops itself.
        assertEquals(4712, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun `a second recording of a title in the same minute keeps the first`() {
        // start returns a File; !! asserts that one was opened.
        val first = RecordingController.start(app, "Show", "${server.url}/live/demo/secret/101.ts")!!
        RecordingController.append(byteArrayOf(1, 2, 3), 0, 3)
        RecordingController.stop()
        val second = RecordingController.start(app, "Show", "${server.url}/live/demo/secret/101.ts")!!
        RecordingController.stop()
        // Two recordings of the same title in the same minute must get different files, and the
        // first keeps its 3 bytes.
        assertNotEquals(first, second)
        assertEquals(3L, first.length())
    }

    @Test
    fun `after a reboot pending bookings are armed again`() {
        val booking = book("101", 1800)
        // Every alarm is cancelled through AlarmManager itself, so the shadow list empties as it
        // would after a restart.
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        RecordingScheduler.BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(2, alarms.scheduledAlarms.size)
        // The later of the two re-armed alarms fires exactly at the booking's stop time.
        assertEquals(booking.stopMillis, alarms.scheduledAlarms.maxOf { it.triggerAtTime })
    }
}
