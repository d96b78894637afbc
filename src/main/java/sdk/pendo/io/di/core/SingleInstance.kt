/*
 * A Registrable that creates its value on the first resolve and returns that same value
 * afterwards. The null check and the creation run together inside Synchronizer.runSynchronized,
 * keyed on this instance.
 */
package sdk.pendo.io.di.core

import sdk.pendo.io.di.definition.BeanDefinition
import sdk.pendo.io.di.sync.Synchronizer

internal class SingleInstance<T : Any>(
    beanDefinition: BeanDefinition<T>,
) : Registrable<T>(beanDefinition) {

    private var value: T? = null

    override fun resolve(context: InstanceContext): T {
        Synchronizer.runSynchronized(this) {
            if (!hasValue(context)) value = create(context)
        }
        return requireValue()
    }

    fun hasValue(context: InstanceContext): Boolean {
        return value != null
    }

    private fun requireValue(): T = value
        ?: throw IllegalStateException("Single instance created couldn't return value")

    /**
     * The overridden create returns the held value when one exists, so a direct create call does
     * not replace the cached instance.
     */
    override fun create(context: InstanceContext): T {
        return if (value == null) {
            super.create(context)
        } else {
            requireValue()
        }
    }
}
