// Stand-in for the analytics SDK's internals, which no registry serves: the interface snapshot2/RetroactiveScreenEvent implements.
package sdk.pendo.io.snapshot2;

public interface JsonConvertible {
}
