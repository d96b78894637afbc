/*
 * Holds the logger, the scope and optional parameters that are passed into instance resolution and
 * creation.
 */
package sdk.pendo.io.di.core

import sdk.pendo.io.di.logger.Logger2
import sdk.pendo.io.di.parameters.ParametersHolder
import sdk.pendo.io.di.scope.Scope

internal class InstanceContext(
    val logger: Logger2,
    val scope: Scope,
    val parameters: ParametersHolder? = null
)
