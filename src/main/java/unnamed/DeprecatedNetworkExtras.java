/*
 * Declares a deprecated subtype of the ads mediation NetworkExtras interface that adds no members.
 */
package unnamed;

import com.google.android.gms.ads.mediation.NetworkExtras;

@Deprecated
public interface DeprecatedNetworkExtras
        extends NetworkExtras {

}
