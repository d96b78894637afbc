// Stand-in for the analytics SDK's internals, which no registry serves: the type sdk/xamarin/XamarinBridge takes.
package sdk.pendo.io.sdk.xamarin;

public interface XamarinFlyoutPageListener {
}
