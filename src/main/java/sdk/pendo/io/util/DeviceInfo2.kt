/*
 * Serves the device JSON, built on first request, then cached.
 */
package sdk.pendo.io.util

private val deviceInfoLazy = lazy(DeviceInfoBuilder)

fun getDeviceInfo(): String {
    return computeDeviceInfo()
}

private fun computeDeviceInfo() = deviceInfoLazy.value
