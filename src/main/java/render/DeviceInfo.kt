/*
 * Builds a plain-text diagnostic report in three sections: device, render and app. getDeviceInfo
 * reads build constants, system properties and system services. It calls readCpuInfo to parse
 * /proc/cpuinfo and isRooted for root checks. The GL lines query whatever GL context is current on
 * the calling thread. Nothing is cached, so each call repeats the file read and may start a
 * process.
 */
package render

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager
import app.config2.AppContextHolder
import app.device2.MemoryFormatter
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DeviceInfo {
    /**
     * True only means the process could be started. Its exit status and output are never read,
     * because the process is destroyed at once.
     */
    private fun runCommand(command: String): Boolean {
        try {
            Runtime.getRuntime().exec(command).destroy()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    @JvmStatic
    fun getDeviceInfo(): String {
        val context = AppContextHolder.context
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills memoryInfo in place. Its availMem and totalMem are formatted into
        // the RAM line below.
        activityManager.getMemoryInfo(memoryInfo)

        val sb = StringBuilder()
        sb.append("========= Device info =========\n")
        sb.append("Android ${Build.VERSION.RELEASE} ${System.getProperty("os.arch")} (sdk:${Build.VERSION.SDK_INT})\n")
        sb.append("Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}\n")
        // isRooted may launch an external process, so this line can be slower than the others.
        sb.append("Rooted: ${if (isRooted()) "yes" else "no"}\n")
        sb.append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
        sb.append("CPU: ${readCpuInfo()}\n")
        sb.append("GPU: ${GLES20.glGetString(GLES20.GL_VENDOR)} ${GLES20.glGetString(GLES20.GL_RENDERER)}\n")
        sb.append("Display: ${windowManager.defaultDisplay.width}x${windowManager.defaultDisplay.height}\n")

        sb.append("RAM: ${MemoryFormatter.format(memoryInfo.availMem)} / ${MemoryFormatter.format(memoryInfo.totalMem)}\n")

        // BatteryManager as a system service and PowerManager.isPowerSaveMode need API 21, so
        // older devices get no Battery line. "Safe mode" shows the power-save state.
        if (Build.VERSION.SDK_INT >= 21) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batteryPct = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val safeMode = if (pm.isPowerSaveMode) "yes" else "no"
            sb.append("Battery: $batteryPct% Safe mode:$safeMode\n")
        }

        sb.append("========= Render info =========\n")
        sb.append(GLES20.glGetString(GLES20.GL_VERSION)).append("\n")
        sb.append(GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)).append("\n")
        val glVersion = GLES20.glGetString(GLES20.GL_VERSION)
        // Only GL ES 2 contexts get the extension lines. In ES 3 contexts, 3D textures and
        // instanced drawing are core features, so those lines are omitted.
        if (!glVersion.contains("OpenGL ES 3.")) {
            val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)
            sb.append("3D textures: ")
                .append(if (extensions.contains("texture3D") || extensions.contains("texture_3D")) "yes" else "no")
                .append("\n")
            sb.append("Instancing: ")
                .append(if (extensions.contains("EXT_draw_instanced")) "yes" else "no")
                .append("\n")
        }
        sb.append("============= App =============\n")
        sb.append("Version: ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}\n")
        // Day-first date with 24-hour time, formatted in the device's default locale.
        val df = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        sb.append("System time: ").append(df.format(Date())).append("\n")
        sb.append("===============================\n")
        return sb.toString()
    }

    /**
     * Splits each line at ":" and skips lines that do not give exactly two pieces, so values
     * containing a colon are ignored. Spaces in keys become underscores, so "model name" matches
     * model_name. Each "processor" line counts one core. For example, two processor lines plus
     * "Hardware : abc" give "abc (2 cores)".
     */
    private fun readCpuInfo(): String {
        var result = "unknown"
        var numCores = 0
        val cpuinfoFile = File("/proc/cpuinfo")
        if (cpuinfoFile.exists()) {
            // Kotlin's Reader.forEachLine closes the reader once all lines are read.
            FileInputStream(cpuinfoFile).bufferedReader().forEachLine { line ->
                val pieces = line.split(":")
                if (pieces.size != 2) return@forEachLine
                val key = pieces[0].trim().replace(" ", "_")
                val value = pieces[1].trim()
                // A model_name value always wins over a hardware value, whatever order they appear
                // in. A hardware value is taken only while result is still "unknown".
                if (key.startsWith("model_name")) {
                    result = value
                } else if (key == "processor") {
                    numCores++
                } else if (key.lowercase(Locale.getDefault()).startsWith("hardware") && result == "unknown") {
                    result = value
                }
            }
        }
        // If the file is missing or has no processor lines, no core suffix is added, and the
        // result stays "unknown" when nothing matched.
        if (numCores > 0) {
            result += " ($numCores cores)"
        }
        return result
    }

    /**
     * Three checks joined by ||: test-keys in the build tags, the Superuser.apk file, and whether
     * "which su" can be started. Short-circuiting means a later check runs only when the earlier
     * ones are false.
     */
    private fun isRooted(): Boolean =
        Build.TAGS != null && Build.TAGS.contains("test-keys") ||
            try {
                File("/system/app/Superuser.apk").exists()
            } catch (e: Exception) {
                false
            } ||
            runCommand("/system/xbin/which su")
}
