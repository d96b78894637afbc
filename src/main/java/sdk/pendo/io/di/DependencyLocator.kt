/*
 * Resolves SDK dependencies by Java Class from the container that KoinHolder builds, either at
 * once or deferred.
 */
package sdk.pendo.io.di

import sdk.pendo.io.h5.Koin
import sdk.pendo.io.p5.ParametersHolder
import sdk.pendo.io.value.Qualifier

/**
 * Static access to the SDK's own Koin container for callers that only have a [Class].
 */
object DependencyLocator {

    @JvmStatic
    fun getKoin(): Koin = KoinHolder.getKoin()

    @JvmStatic
    fun <T> resolve(
        clazz: Class<*>,
        qualifier: Qualifier?,
        parameters: (() -> ParametersHolder)?
    ): T = getKoin()
        .get(clazz.kotlin, qualifier, parameters)

    @JvmStatic
    fun <T> lazy(clazz: Class<*>): Lazy<T> {
        // Delegates with no qualifier and no parameters.
        return lazyWith(clazz)
    }

    @JvmStatic
    fun <T> lazyWith(
        clazz: Class<*>,
        qualifier: Qualifier? = null,
        parameters: (() -> ParametersHolder)? = null
    ): Lazy<T> {
        // SYNCHRONIZED makes concurrent first reads resolve only once, and later reads return the
        // cached instance without going back to Koin.
        return lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            resolve(clazz, qualifier, parameters)
        }
    }
}
