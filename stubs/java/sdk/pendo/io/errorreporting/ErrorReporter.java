// Stand-in for the analytics SDK's internals, which no registry serves: the member socket/ErrorHandler calls.
package sdk.pendo.io.errorreporting;

public final class ErrorReporter {
    public static final ErrorReporter INSTANCE = new ErrorReporter();

    public void report(String message) {
    }
}
