// Stand-in for the ad service, which is not rebuilt here: it never has an interstitial ready,
// so the app always goes straight on to the action that waits for the ad.
package newap.msg.com.apdlet.ads;

public class InterstitialStandIn {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
