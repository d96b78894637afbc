// Stand-in for the analytics SDK's internals, which no registry serves: a type errors/ErrorResultException holds.
package sdk.pendo.io.model;

public class ErrorData {
}
