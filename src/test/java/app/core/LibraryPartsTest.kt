/*
 * Robolectric tests of several small parts: process lookup through a shadowed ActivityManager,
 * DataStore corruption handlers, Gson reading of PatchConfig and the native library path. Each
 * test builds its inputs in place and checks results only through the parts' public calls.
 */
package app.core

import android.app.ActivityManager
import android.os.Process
import androidx.datastore.core.CorruptionException
import com.google.gson.Gson
import datastore.ProducingCorruptionHandler
import datastore.ThrowingCorruptionHandler
import kotlinx.coroutines.runBlocking
import nativelib.NativeLibPaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import patch.PatchConfig
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a running-process record; importance 100 is the foreground value of
     * RunningAppProcessInfo.
     */
    private fun process(name: String, pid: Int, uid: Int) = ActivityManager.RunningAppProcessInfo().apply {
        processName = name; this.pid = pid; this.uid = uid; importance = 100
    }

    @Test
    fun processInspectorKeepsTheAppsOwnProcessesAndFallsBack() {
        val manager = app.getSystemService(ActivityManager::class.java)
        val uid = app.applicationInfo.uid
        // Three records: the app's main process, a second one with the same uid and the :sync
        // suffix, and one under another uid, which getSameUidProcesses must drop.
        shadowOf(manager).setProcesses(listOf(process(app.packageName, Process.myPid(), uid),
            process("${app.packageName}:sync", 4242, uid), process("other", 7, uid + 1)))
        // The list comparison also fixes the order: main process first, then the sync one.
        assertEquals(listOf(app.packageName, "${app.packageName}:sync"),
            ProcessInspector.getSameUidProcesses(app).map { it.processName })
        val current = ProcessInspector.getCurrentProcess(app)
        // Expects the record with this pid and the package name to count as the default process,
        // with its importance kept.
        assertTrue(current.isDefaultProcess && current.importance == 100)
        shadowOf(manager).setProcesses(emptyList())
        // With an empty process list getCurrentProcess must still answer, with this process's pid,
        // but no longer as the default process.
        val fallback = ProcessInspector.getCurrentProcess(app)
        assertEquals(Process.myPid(), fallback.pid)
        assertFalse(fallback.isDefaultProcess)
    }

    @Test
    fun corruptionHandlersProduceNewDataOrRethrow() = runBlocking<Unit> {
        val corruption = CorruptionException("bad file")
        // The producing handler answers with whatever its lambda produces.
        assertEquals("fresh", ProducingCorruptionHandler<String> { "fresh" }.handleCorruption(corruption))
        try {
            // The throwing handler must rethrow the very exception it was given, not a new one.
            ThrowingCorruptionHandler<String>().handleCorruption(corruption)
            fail()
        } catch (e: CorruptionException) {
            assertSame(corruption, e)
        }
    }

    @Test
    fun patchConfigIsReadUnderItsSerializedNames() {
        // Values come from the JSON keys patchVer, patchSize and patchNum, not from the property
        // names.
        val config = Gson().fromJson("""{"patchVer": "7", "patchSize": 1024, "patchNum": 3}""", PatchConfig::class.java)
        // Size must come back as a Long and num as an Int, or the boxed values would not compare
        // equal.
        assertEquals(listOf<Any>("7", 1024L, 3), listOf(config.version, config.size, config.num))
        assertEquals(33554432L, PatchConfig.DEFAULT.size)
    }

    @Test
    fun nativeLibPathsAreInTheAppsLibraryFolder() {
        // The expected path is the library folder, the platform separator and the file name joined
        // as one string.
        assertEquals(app.applicationInfo.nativeLibraryDir + File.separator + "libVdr.so", NativeLibPaths.LIB_VDR_PATH)
    }
}
