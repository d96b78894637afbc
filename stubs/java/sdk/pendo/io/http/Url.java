// Stand-in for a library class the analytics SDK carries renamed under its own package (no registry serves it): the annotation guide/GuideService puts on its parameter.
package sdk.pendo.io.http;

public @interface Url {
}
