/*
 * A Callable whose call() always returns null instead of a Bundle.
 */
package unnamed;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class BundleCallable implements Callable<Bundle> {
    @Override
    public Bundle call() {
        return null;
    }
}
