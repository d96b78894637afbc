// Stand-in for the analytics SDK's internals, which no registry serves: the member style/ViewTransparency calls.
package sdk.pendo.io.utils;

public final class ReflectionReader {
    public static Object readField(Object target, String name) {
        return null;
    }
}
