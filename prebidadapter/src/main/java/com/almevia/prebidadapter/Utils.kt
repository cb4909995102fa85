/*
 * Top-level helpers that read app, device and process state from Android system services and
 * return most of it as strings, falling back to "unknown" (or 0L for times) when the context is
 * null, a service cannot be obtained or a lookup fails. Two further helpers build objects by
 * reflection. The functions share no state and need no call order. getBatteryStatus differs from
 * the rest by writing its two results into the caller's map instead of returning a value.
 */
package com.almevia.prebidadapter

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.almevia.msp.util.Logger
import java.util.Locale
import kotlin.reflect.KClass

/**
 * The class needs an accessible no-argument constructor. The three caught failures give null, but
 * an exception thrown by the constructor body itself is not caught here and reaches the caller.
 */
fun createInstance(className: String): Any? {
    return try {
        // 动态加载类
        val clazz = Class.forName(className)
        clazz.newInstance()
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: InstantiationException) {
        null
    } catch (e: IllegalAccessException) {
        null
    }
}

fun <T : Any> createInstanceWithParameters(kClass: KClass<T>, vararg args: Any): T? {
    // This takes the first constructor whose parameter count equals the number of args, without
    // checking types, so a type mismatch throws from call while no count match gives null.
    // Parameters with default values still count, so leaving them out finds no match.
    return kClass.constructors.find { it.parameters.size == args.size }?.call(*args)
}

fun getAppInstallTime(context: Context?): Long {
    return if (context == null) {
        0L
    } else {
        try {
            // This is milliseconds since the epoch, and 0L stands for unknown, both for a null
            // context and for a failed lookup.
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }
}

fun getAvailableMemory(context: Context?): Long {
    val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (am == null) {
        Logger.info("getAvailableMemory: context is null or get ActivityManager failed.")
    }
    // If am is null, this MemoryInfo is never filled and its initial availMem is returned.
    // Otherwise availMem is the available memory in bytes.
    val memoryInfo = ActivityManager.MemoryInfo()
    am?.getMemoryInfo(memoryInfo)
    return memoryInfo.availMem
}

fun getDeviceTimezone(): String {
    val tz = java.util.TimeZone.getDefault()
    val timeNow = System.currentTimeMillis()
    val offsetFromUTC = tz.getOffset(timeNow)

    // 转换偏移时间为小时和分钟
    val hours = offsetFromUTC / (1000 * 60 * 60)
    val minutes = (offsetFromUTC % (1000 * 60 * 60)) / (1000 * 60)

    return String.format(Locale.US, "%+03d:%02d", hours, Math.abs(minutes))
}

fun getFontSize(context: Context?): String {
    if (context == null) return "unknown"
    val fontScale = context.resources.configuration.fontScale

    // The comparisons are exact: a scale of 1.0 gives "m", 0.85 gives "s" and 1.15 gives "l". Only
    // a NaN scale fails all three and reaches "unknown".
    return when {
        // 标准字体大小
        (fontScale == 1.0f) -> "m"
        // 小字体大小
        fontScale < 1.0f -> "s"
        // 大字体大小
        fontScale > 1.0f -> "l"
        // 未知字体大小
        else -> "unknown"
    }
}

/**
 * 变量描述：
 * 设备是不是使用了轻量级/低流量模式（省流量模式）。
 * 数据格式：
 * string。枚举值true、false、unknown。
 */
@RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
fun getIsLowDataMode(context: Context?): String {
    if (context == null) {
        Logger.info("getIsLowDataMode: context is null")
        return "unknown"
    }

    // 检查所需的权限是否存在
    if (ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_NETWORK_STATE
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        Logger.info("getIsLowDataMode: no permission of ACCESS_NETWORK_STATE")
        return "unknown"
    }

    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (connectivityManager == null) {
        Logger.info("getIsLowDataMode: get ConnectivityManager failed")
        return "unknown"
    }

    // The value reported is whether the active network is metered, as a "true" or "false" string.
    return if (connectivityManager.isActiveNetworkMetered) "true" else "false"
}

/**
 * 变量描述：
 * 设备是不是使用了省电模式。
 */
fun getIsLowPowerMode(context: Context?): String {
    if (context == null) {
        Logger.info("getIsLowPowerMode: context is null")
        return "unknown"
    }

    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    if (powerManager == null) {
        Logger.info("getIsLowPowerMode: get PowerManager failed")
        return "unknown"
    }

    // This reports the system power-save flag as a "true" or "false" string.
    return if (powerManager.isPowerSaveMode) "true" else "false"
}

/**
 * 变量描述：
 * 设备的电池信息，包括当前电量百分比和充电状态。
 */
fun getBatteryStatus(context: Context?, customParams: MutableMap<String, Any>) {
    // Both keys are always written, so callers can read them without checking. Existing values
    // under these keys are overwritten.
    if (context == null) {
        Logger.info("getBatteryStatus: context is null")
        customParams["battery_level"] = "unknown"
        customParams["battery_status"] = "unknown"
    } else {
        val batteryManager =
            context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        if (batteryManager == null) {
            Logger.info("getBatteryStatus: get BatteryManager failed")
            customParams["battery_level"] = "unknown"
            customParams["battery_status"] = "unknown"
        } else {
            val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // The capacity is an integer percentage scaled to a 0–1 fraction with two decimals, so
            // 87 becomes "0.87".
            customParams["battery_level"] = String.format("%.2f", level / 100.0f)

            // The status property is read only on API 26 and later, and older versions report
            // "unknown". NOT_CHARGING also maps to "unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
                customParams["battery_status"] = when (status) {
                    BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                    BatteryManager.BATTERY_STATUS_DISCHARGING -> "unplugged"
                    BatteryManager.BATTERY_STATUS_FULL -> "full"
                    BatteryManager.BATTERY_STATUS_UNKNOWN -> "unknown"
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unknown"
                    else -> "unknown"
                }
            } else {
                customParams["battery_status"] = "unknown"
            }
        }
    }
}

/**
 * portrait
 * portraitUpsideDown
 * landscapeLeft
 * landscapeRight
 */
fun getOrientation(context: Context?): String {
    if (context == null) {
        Logger.info("getOrientation: context is null")
        return "unknown"
    }

    // On API 30 and later the default display comes from DisplayManager. Earlier versions use
    // WindowManager.defaultDisplay.
    val display: Display?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        if (displayManager == null) {
            Logger.info("getOrientation: get DisplayManager failed")
            return "unknown"
        }
        display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
    } else {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (windowManager == null) {
            Logger.info("getOrientation: get WindowManager failed")
            return "unknown"
        }
        display = windowManager.defaultDisplay
    }

    val displayRotation = display!!.rotation
    val deviceConfigOrientation = context.resources.configuration.orientation

    // Rotation alone cannot give the orientation, because it is measured from the device's natural
    // orientation, so it is paired with the configuration orientation. For example, a phone at
    // ROTATION_90 in landscape gives "landscapeLeft", and a landscape-natural tablet at ROTATION_0
    // in landscape also gives "landscapeLeft".
    return when (displayRotation) {
        Surface.ROTATION_0 -> if (deviceConfigOrientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscapeLeft"
        Surface.ROTATION_90 -> if (deviceConfigOrientation == Configuration.ORIENTATION_LANDSCAPE) "landscapeLeft" else "portraitUpsideDown"
        Surface.ROTATION_180 -> if (deviceConfigOrientation == Configuration.ORIENTATION_PORTRAIT) "portraitUpsideDown" else "landscapeRight"
        Surface.ROTATION_270 -> if (deviceConfigOrientation == Configuration.ORIENTATION_LANDSCAPE) "landscapeRight" else "portrait"
        else -> "unknown"
    }
}

fun getIsInForeground(): String {
    val processLifecycleOwner = ProcessLifecycleOwner.get()
    // The process counts as foreground when its lifecycle is STARTED or RESUMED.
    val isInForeground = processLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    Logger.info("getIsInForeground: $isInForeground")
    return if (isInForeground) "true" else "false"
}

fun getLastSystemBootTime(): Long {
    // elapsedRealtime counts milliseconds since boot, including deep sleep, so subtracting it from
    // the wall clock gives the boot instant. A wall clock of 1,000,000 and an elapsed time of
    // 400,000 give 600,000. Changing the wall clock shifts the result.
    return System.currentTimeMillis() - SystemClock.elapsedRealtime()
}

fun getLastSystemUpdateTime(context: Context?): Long {
    if (context == null) {
        Logger.info("getLastSystemUpdateTime: context is null")
        return 0L
    }

    return try {
        val packageManager = context.packageManager
        // The system update time is taken from the lastUpdateTime of the "android" framework
        // package. A failed lookup returns 0L.
        val packageInfo = packageManager.getPackageInfo("android", 0)
        packageInfo.lastUpdateTime
    } catch (e: PackageManager.NameNotFoundException) {
        Logger.info("getLastSystemUpdateTime failed: ${e.message}")
        0L
    }
}
