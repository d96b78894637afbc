package androidx.lifecycle.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.m0

/**
 * A [ViewModelProvider.Factory] that creates ViewModels for the classes
 * registered in [initializers].
 *
 * When the [ViewModelProvider] asks for a class that has no matching initializer,
 * an [IllegalArgumentException] is thrown with the message
 * that there is no initializer for the given class.
 *
 */
public class InitializerViewModelFactory(
    vararg initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {

    /**
     * The list of [initializers][ViewModelInitializer] registered with this factory.
     */
    public val initializers: Array<out ViewModelInitializer<*>> = initializers

    /**
     * Matching is by exact class equality, so a request for a subclass or supertype of a
     * registered class finds no initializer.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: MutableCreationExtras): T {
        // Any registered initializer for the class yields a new m0 instance
        val viewModel = initializers.find { it.a == modelClass }
            ?.let { m0() } as? T
        // Throws IllegalArgumentException when no initializer matched, and also when the created
        // instance is not a T, because the safe cast then yields null.
        require(viewModel != null) {
            "No initializer set for given class ${modelClass.name}"
        }
        return viewModel
    }
}
