// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the response type guide/GuideService returns.
package sdk.pendo.io.retrofit;

public class Response<T> {
}
