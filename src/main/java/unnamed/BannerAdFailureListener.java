/*
 * Deprecated callback that reports a mediation banner adapter failing to receive an ad, along with
 * the error code.
 */
package unnamed;

import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationBannerAdapter;

@Deprecated
public interface BannerAdFailureListener {
  void onFailedToReceiveAd(MediationBannerAdapter<?, ?> mediationBannerAdapter,
      AdRequest.ErrorCode errorCode);
}
