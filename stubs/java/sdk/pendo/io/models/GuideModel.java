// Stand-in for the analytics SDK's internals, which no registry serves: the type guide/GuideTask holds.
package sdk.pendo.io.models;

public class GuideModel {
}
