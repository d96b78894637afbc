/*
 * Wraps a string as a Qualifier whose equality, hash and text form all come only from the wrapped
 * string, so equal strings give interchangeable values.
 */
package sdk.pendo.io.value

/**
 * Immutable value wrapper that carries a string [value].
 */
internal class StringValue(override val value: String) : Qualifier {

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true

            other !is StringValue -> return false

            this.value != other.value -> return false
        }

        return true
    }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
