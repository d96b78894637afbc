// Stand-in for the analytics SDK's internals, which no registry serves: the interface value/StringValue implements.
package sdk.pendo.io.value

interface Qualifier {
    val value: String
}
