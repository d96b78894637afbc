package sdk.pendo.io.value

/** Wraps a raw string in a [StringValue]. */
internal fun create(name: String) = StringValue(name)
