/*
 * Runs one of four actions chosen by kind, casting target to the type that branch expects:
 * resolving a dependency from a scope, removing a file's absolute path from l0.c under the l0.d
 * lock, returning a checked preferences file, or passing target to k0.e. A target of the wrong
 * type for its kind throws ClassCastException.
 */
package unnamed

import androidx.datastore.core.l0
import androidx.lifecycle.k0
import androidx.lifecycle.v0
import sdk.pendo.io.i5.a_2
import sdk.pendo.io.i5.b
import java.io.File

class DeferredAction(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                // Resolve from the component's own scope if it has one, otherwise from the root scope
                val koinComponent: a_2 = target as DependencyHolder
                val scope = if (koinComponent is b) (koinComponent as b).scope else koinComponent.koin.d().b()
                scope.b(sdk.pendo.io.m9.a_2::class, null, null)
            }

            1 -> {
                synchronized(l0.d) {
                    l0.c.remove((target as File).absolutePath)
                }
                Unit
            }

            2 -> {
                val file = (target as androidx.datastore.migrations.a_2).invoke() as File
                val name = file.name
                var extensionString = ""

                // For "settings.preferences_pb" the last dot is at 8, so the substring from 9 is
                // "preferences_pb"; a name without a dot keeps the extension empty, and the check
                // below throws IllegalStateException.
                var lastIndex = name.lastIndexOf('.')

                if (lastIndex != -1) {
                    lastIndex += 1

                    extensionString = name.substring(lastIndex, name.length)
                }

                check(extensionString == "preferences_pb") {
                    "File extension for file: $file does not match required extension for Preferences" +
                            " file: preferences_pb"
                }

                file.absoluteFile
            }

            else -> k0.e(target as v0)
        }
}
