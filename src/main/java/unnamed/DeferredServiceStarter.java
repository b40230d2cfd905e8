package unnamed;

import android.content.Context;

import hu.selronia.mibandage.MiBandIntentService;

/**
 * Asks the band for its battery and tracker data if it has input, then refreshes the owner's
 * state.
 */
public class DeferredServiceStarter implements Runnable {

	public final
	Context context;

	public final
	String[] params;

	public final
	BandSettingsFragment owner;

	public DeferredServiceStarter(BandSettingsFragment owner, String[] params, Context context) {
		this.owner = owner;
		this.params = params;
		this.context = context;
	}

	@Override
	public void run() {
		// The service starts only when both params and context are set; updateState runs either
		// way.
		if (params != null && context != null) {
			MiBandIntentService.requestBatteryAndTracker(context.getApplicationContext());
		}

		owner.updateState();
	}
}
