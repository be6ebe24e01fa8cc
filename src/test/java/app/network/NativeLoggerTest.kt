/*
 * Exercises the file logger in the Robolectric app's files directory. Init picks a file named by
 * the day and prunes older files, and writes run on the logger's executor. A file grown past 50
 * MiB is renamed aside before the next line is written.
 */
package app.network

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeLoggerTest {
    val app = RuntimeEnvironment.getApplication()
    val dir = File(app.filesDir, "logs")
    val day = SimpleDateFormat("yyyyMMdd").format(Date())
    val log = NativeLogger()
    /**
     * Submits an empty task to the logger's executor and blocks on it; the tests read files only
     * after this, so the writes queued earlier have been made.
     */
    fun drain() = log.executor.submit {}.get()

    @Test
    fun writesOrderedLinesAndKeepsSevenFiles() {
        dir.mkdirs()
        val now = System.currentTimeMillis()
        // Eight files one second apart in age, old0 the oldest; with the new log that makes nine,
        // and the check below expects old0 and old1 gone, leaving seven.
        val old = (0..7).map { File(dir, "old$it.log").apply { createNewFile(); setLastModified(now - 100000L + it * 1000) } }
        log.init(app)
        log.info("a", "T")
        log.warning("b", "T")
        drain()
        assertEquals(File(dir, "elink_$day.log"), log.logFile)
        assertEquals(listOf("[INFO] [NativeLogger] NativeLogger初始化成功", "[INFO] [T] a", "[WARNING] [T] b"),
            log.logFile.readLines().map { it.substringAfter("] ") })
        assertEquals(old.drop(2) + log.logFile, dir.listFiles()!!.sortedBy { it.lastModified() })
    }

    @Test
    fun rotatesPast50MiB() {
        log.init(app)
        drain()
        // One byte over 50 MiB, since 50 × 1048576 = 52428800.
        val big = 52428801L
        RandomAccessFile(log.logFile, "rw").use { it.setLength(big) }
        log.info("after", "T")
        drain()
        val rotated = dir.listFiles()!!.single { it != log.logFile }
        assertTrue(rotated.name, rotated.name.matches(Regex("elink_${day}_\\d{6}\\.log")))
        // The old file keeps every byte under its new name, which has six digits after the day,
        // and the fresh file starts with the new line.
        assertEquals(big, rotated.length())
        assertTrue(log.logFile.readLines()[0].endsWith("[INFO] [T] after"))
    }
}
