// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): a type the callbacks/* interfaces pass.
package sdk.pendo.io.y7;

public class c {
}
