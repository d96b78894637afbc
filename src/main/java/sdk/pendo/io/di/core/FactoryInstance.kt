/*
 * A Registrable that calls create on every resolve and keeps no instance.
 */
package sdk.pendo.io.di.core

import sdk.pendo.io.di.definition.BeanDefinition

internal class FactoryInstance<T : Any>(
    beanDefinition: BeanDefinition<T>,
) : Registrable<T>(beanDefinition) {

    override fun resolve(context: InstanceContext): T {
        return create(context)
    }
}
