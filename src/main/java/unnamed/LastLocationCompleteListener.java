package unnamed;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import hu.selronia.mibandage.GPSService;

/**
 * Hands the fused provider's last location to the GPS service's lookup, which applies it; with no
 * location the lookup just ends.
 */
public final class LastLocationCompleteListener implements OnCompleteListener<Location> {
    public final GPSService.WeatherLocator locator;

    public LastLocationCompleteListener(GPSService.WeatherLocator locator) {
        this.locator = locator;
    }

    @Override
    public void onComplete(@NonNull Task<Location> task) {
        Location location = task.isSuccessful() ? task.getResult() : null;
        GPSService service = locator.serviceRef != null ? locator.serviceRef.get() : null;
        if (location != null && service != null) {
            locator.applyLocation(service, "FUSED", location);
        } else {
            locator.release();
        }
    }
}
