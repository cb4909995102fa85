/*
 * Tests the device-signal helpers whose values PrebidBidLoaderTest finds in bid requests. Each
 * test sets a Robolectric-controlled input (default timezone, font scale, battery properties,
 * network permission, display rotation and qualifiers) and checks the string produced. Null
 * contexts and missing permissions give "unknown". Timezone changes are undone in finally because
 * the default is global to the JVM.
 */
package com.almevia.prebidadapter

import android.Manifest
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.view.Display
import android.view.Surface
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun timezoneKeepsTheSignOfTheHoursWithAbsoluteMinutes() {
        // The JVM-wide default is saved here and restored in finally, so other tests keep their
        // timezone even if an assertion fails.
        val default = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"))
            // For an offset of -3.5 h, the sign goes on the hours and the minutes stay absolute,
            // giving -03:30.
            assertEquals("-03:30", getDeviceTimezone())
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:45"))
            assertEquals("+05:45", getDeviceTimezone())
        } finally {
            TimeZone.setDefault(default)
        }
    }

    @Test
    fun fontSizeFollowsTheFontScale() {
        // A null context gives "unknown" without reading any configuration.
        assertEquals("unknown", getFontSize(null))
        // Font scales 0.85, 1.0 and 1.3 map to the size buckets s, m and l respectively.
        for ((scale, size) in listOf(0.85f to "s", 1.0f to "m", 1.3f to "l")) {
            RuntimeEnvironment.setFontScale(scale)
            assertEquals(size, getFontSize(context))
        }
    }

    @Test
    fun batteryStatusWritesLevelAndStatusOnEveryPath() {
        val params = mutableMapOf<String, Any>()
        // The helper fills the given map in place. Even with a null context it writes both keys,
        // as "unknown".
        getBatteryStatus(null, params)
        assertEquals(mapOf("battery_level" to "unknown", "battery_status" to "unknown"), params)
        shadowOf(context.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        }
        // Traced: a capacity of 85 % becomes battery_level "0.85", and DISCHARGING becomes
        // "unplugged". Both overwrite the earlier "unknown" values in the same map.
        getBatteryStatus(context, params)
        assertEquals(mapOf("battery_level" to "0.85", "battery_status" to "unplugged"), params)
    }

    @Test
    fun lowDataModeIsUnknownWithoutTheNetworkStatePermission() {
        // Without ACCESS_NETWORK_STATE the helper answers "unknown" instead of throwing.
        assertEquals("unknown", getIsLowDataMode(context))
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Robolectric's active network is a mobile one, which is metered.
        assertEquals("true", getIsLowDataMode(context))
    }

    @Test
    fun orientationReadsTheRotationWithTheConfiguredOrientation() {
        // Robolectric's default configuration is portrait.
        assertEquals("portrait", getOrientation(context))
        val display = context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        // The landscape qualifier and the display rotation together pick left or right: 90 gives
        // landscapeLeft and 270 gives landscapeRight.
        RuntimeEnvironment.setQualifiers("land")
        shadowOf(display).setRotation(Surface.ROTATION_90)
        assertEquals("landscapeLeft", getOrientation(context))
        shadowOf(display).setRotation(Surface.ROTATION_270)
        assertEquals("landscapeRight", getOrientation(context))
    }
}
