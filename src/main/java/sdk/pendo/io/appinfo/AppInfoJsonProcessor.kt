/*
 * Base for handlers of app-info JSON: process first caches the application package name from the
 * SDK's application context, once and only when a context exists, then passes the JSON to the
 * subclass's handleJson.
 */
package sdk.pendo.io.appinfo

import android.content.Context
import org.json.JSONObject
import sdk.pendo.io.PendoInternal

internal abstract class AppInfoJsonProcessor {

    private var packageName = ""
    private var packageNameCached = false

    abstract fun handleJson(json: JSONObject)

    private fun cachePackageName() {
        if (getContext() != null && !packageNameCached) {
            packageName = getContext()!!.applicationInfo.packageName
            packageNameCached = true
        }
    }

    fun process(json: JSONObject) {
        cachePackageName()
        handleJson(json)
    }

    fun getContext(): Context? = PendoInternal.getContext().getApplicationContext()
}
