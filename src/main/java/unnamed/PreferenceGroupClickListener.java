/*
 * Handles a click on a preference by calling Q on the group with Integer.MAX_VALUE and then
 * rescheduling the holder's sync runnable on its handler.
 */
package unnamed;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import java.util.Objects;

public class PreferenceGroupClickListener
        implements Preference.OnPreferenceClickListener
{
      public final PreferenceGroup group;
      public final PrefSyncHolder holder;

      public PreferenceGroupClickListener (PrefSyncHolder sh, PreferenceGroup g)
      {
            holder = sh;
            group = g;
      }

      @Override
      public boolean onPreferenceClick (Preference preference)
      {
            group.Q (Integer.MAX_VALUE);
            // Removing before posting leaves at most one copy of syncRunnable queued, even when
            // clicks come quickly.
            holder.handler.removeCallbacks (holder.syncRunnable);
            holder.handler.post (holder.syncRunnable);
            Objects.requireNonNull (group);
            // Returning true marks the click as handled.
            return true;
      }
}
