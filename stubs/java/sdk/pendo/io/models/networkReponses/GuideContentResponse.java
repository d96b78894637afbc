// Stand-in for the analytics SDK's internals, which no registry serves: the type guide/GuideService returns.
package sdk.pendo.io.models.networkReponses;

public class GuideContentResponse {
}
