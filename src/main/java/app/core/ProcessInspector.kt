package app.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import report.Report.Session.Event.App.ProcessDetails

/**
 * Utility class for inspecting and managing process-related information
 */
object ProcessInspector {
    /**
     * Gets the process name based on the Android version
     * @return The process name of the application
     */
    private fun getProcessName(): String {
        var processName = ""

        // API 33 and up reads Process.myProcessName() and API 28 to 32 reads
        // Application.getProcessName(). Older versions get an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            processName = Process.myProcessName()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null name becomes an empty string, so the result is never null.
            processName = Application.getProcessName() ?: ""
        }

        return processName
    }

    /**
     * Creates a ProcessDetails object with the specified parameters
     * @param processName The name of the process
     * @param pid The process ID
     * @param importance The process importance level
     * @param isMainProcess Whether this is the main process
     * @return A new ProcessDetails instance
     */
    fun buildProcessInfo(processName: String, pid: Int = 0, importance: Int = 0, isMainProcess: Boolean = false): ProcessDetails {
        return ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isMainProcess)
            .build()
    }

    /**
     * Retrieves all processes with the same UID as the application
     * @param context Application context
     * @return List of ProcessDetails objects for processes with the same UID
     */
    fun getSameUidProcesses(context: Context): List<ProcessDetails> {
        val myUid = context.applicationInfo.uid
        val myProcessName = context.applicationInfo.processName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val processes = activityManager?.runningAppProcesses ?: emptyList()
        // runningAppProcesses can be null or hold null entries. Both cases give an empty or
        // shorter list instead of failing.
        return processes.filterNotNull().filter { it.uid == myUid }
            .map {
                ProcessDetails.builder()
                    .setProcessName(it.processName)
                    .setPid(it.pid)
                    .setImportance(it.importance)
                    .setDefaultProcess(it.processName == myProcessName)
                    .build()
            }
    }

    /**
     * Gets information about the current process
     * @param context Application context
     * @return ProcessDetails object for the current process
     */
    fun getCurrentProcess(context: Context): ProcessDetails {
        // If the current pid is not in the running list, a fallback record is built with
        // importance 0 and isMainProcess false.
        val pid = Process.myPid()
        return getSameUidProcesses(context).firstOrNull { it.pid == pid }
            ?: buildProcessInfo(getProcessName(), pid)
    }

    /**
     * Always marks the process as not the main process.
     */
    fun createProcessInfo(processName: String, pid: Int, importance: Int): ProcessDetails {
        return buildProcessInfo(processName, pid, importance)
    }
}
