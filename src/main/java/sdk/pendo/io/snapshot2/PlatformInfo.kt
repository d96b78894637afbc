/*
 * Gathers framework, version, recording and timing facts behind one object by passing each call to
 * PlatformStateManager, AppStateManager, SdkVersions or DeviceTimingHolder. It holds no state of
 * its own, so each read reflects what those holders currently report. DomElementBuilder reads
 * isFeatureEnabled to swap element borders for a fixed one.
 */
package sdk.pendo.io.snapshot2

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.Pendo
import sdk.pendo.io.appstate.AppStateManager
import sdk.pendo.io.utilities.SdkVersions
import sdk.pendo.io.timing.DeviceTimingHolder
import sdk.pendo.io.sdk.react.PlatformStateManager

@Instrumented
object PlatformInfo {

    fun getFramework(): Pendo.PendoOptions.Framework = PlatformStateManager.getFramework()
    fun getFrameworkType(): Pendo.PendoOptions.FrameworkType? = PlatformStateManager.getFrameworkType()

    fun getFrameworkVersion(): String = PlatformStateManager.getFrameworkVersion()

    fun isRecordingEnabled(): Boolean = AppStateManager.getInstance().isRecordingEnabled()

    fun getPluginVersion(): String? = PlatformStateManager.getPluginVersion()

    fun getSdkVersion(): String = SdkVersions.getSDKVersion()

    fun getStartTime() = DeviceTimingHolder.getStartTime()

    fun getDuration() = DeviceTimingHolder.getDuration()

    fun isFeatureEnabled(): Boolean {
        return DeviceTimingHolder.isFeatureEnabled()
    }
}
