// Stand-in for the analytics SDK's internals, which no registry serves: the type callbacks/ItemCallback passes.
package sdk.pendo.io.errors;

public class b {
}
