/*
 * Turns device and SDK platform details into one JSON object, and works as a no-argument function
 * so it can seed a lazy value.
 */
package sdk.pendo.io.util

import android.os.Build
import external.sdk.pendo.io.gson.Gson
import sdk.pendo.io.appinfo.DeviceTypeManager
import sdk.pendo.io.snapshot2.PlatformInfo

// Builds the device description JSON; optional framework fields are added only when present.
internal object DeviceInfoBuilder : () -> String {
    /**
     * Each call makes a new map and Gson, and reads Build and PlatformInfo again.
     */
    override fun invoke(): String = Gson().toJson(
        mutableMapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "os" to "Android",
            "osVersion" to Build.VERSION.SDK_INT.toString(),
            "brand" to Build.BRAND,
            "board" to Build.BOARD,
            "sdkVersion" to PlatformInfo.sdkVersion,
            "type" to DeviceTypeManager.DeviceTypeProvider.getInstance().getDeviceType(),
            "framework" to PlatformInfo.framework.toString()
        ).apply {
            // listOfNotNull drops a pair whose PlatformInfo value is null, so that key is left out
            // of the map.
            putAll(
                listOfNotNull(
                    PlatformInfo.frameworkType?.let { "frameworkType" to it.toString() },
                    PlatformInfo.frameworkVersion?.let { "frameworkVersion" to it },
                    PlatformInfo.pluginVersion?.let { "pluginVersion" to it }
                )
            )
        }
    )
}
