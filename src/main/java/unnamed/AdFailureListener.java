package unnamed;

import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationInterstitialAdapter;

/**
 * A listener to be notified of failures to receive an ad.
 */
@Deprecated
public interface AdFailureListener {
  /**
   * Called when an ad could not be received.
   *
   * @param mediationInterstitialAdapter reference to the mediation interstitial adapter sending
   *        the callback
   * @param errorCode a formal error code
   */
  void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> mediationInterstitialAdapter,
      AdRequest.ErrorCode errorCode);
}
