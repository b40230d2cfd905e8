/*
 * Drives a SavedStateRegistry for one owner. performRestore must run while the owner's lifecycle
 * is still INITIALIZED, and only once per registry. It takes the registry's bundle from the saved
 * state and marks the registry restored. performSave writes any restored bundle plus each registry
 * entry's bundle under the same key that restore reads.
 */
package unnamed;

import android.os.Bundle;

import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry$1;

import java.util.Map;

public final class zk {

    public final al a;
    public final SavedStateRegistry a_3;

    public zk(al owner) {
        this.a = owner;
        this.a_3 = new SavedStateRegistry();
    }

    public void performRestore(Bundle savedState) {
        Lifecycle lifecycle = a.getLifecycle();
        // The owner's lifecycle must still be in its initial state
        if (((sf) lifecycle).a_7 != Lifecycle.b.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only "
                    + "during owner's initialization stage");
        }

        lifecycle.a(new Recreator(a));
        SavedStateRegistry registry = this.a_3;
        // A second restore throws, because the flag below is set at the end of the first one.
        if (registry.a_4) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        if (savedState != null) {
            registry.a = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }
        lifecycle.a(new SavedStateRegistry$1(registry));
        registry.a_4 = true;
    }

    public void performSave(Bundle outBundle) {
        SavedStateRegistry registry = this.a_3;
        Bundle components = new Bundle();
        Bundle restoredState = registry.a;
        // Restored values are copied first, so an entry saved under the same key replaces them.
        // Bundles restored for entries that were never registered are still kept.
        if (restoredState != null) {
            components.putAll(restoredState);
        }
        q4.d iterator = registry.a_5.b();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            components.putBundle((String) entry.getKey(), ((SavedStateRegistry.b) entry.getValue()).a());
        }
        outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }
}
